package LorraRex;

/**
 * What a statement is parsed for: the connection it runs on, when there is one, and the dialect
 * it is written in.
 */
public class SqlContext {
  private final ConnectionInfo connection;
  private SqlDialect dialect = SqlDialect.DEFAULT;

  public SqlContext(ConnectionInfo connection) {
    this.connection = connection;
  }

  /** The context of the statements of a database, written in its dialect. */
  public SqlContext(SqlDialect dialect) {
    this((ConnectionInfo) null);
    this.dialect = dialect;
  }

  public SqlDialect getDialect() {
    return dialect;
  }

  public ConnectionInfo getConnection() {
    return connection;
  }
}
