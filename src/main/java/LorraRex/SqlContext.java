package LorraRex;

/**
 * What a statement is parsed for: the dialect it is written in.
 */
public class SqlContext {
  private SqlDialect dialect = SqlDialect.DEFAULT;

  /** The context of the statements of a database, written in its dialect. */
  public SqlContext(SqlDialect dialect) {
    // The dialect is kept by reference; each SqlDialect makes one that points back to it.
    this.dialect = dialect;
  }

  public SqlDialect getDialect() {
    return dialect;
  }
}
