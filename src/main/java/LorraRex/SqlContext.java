package LorraRex;

/**
 * What a statement is parsed for: the connection it runs on, when there is one.
 */
public class SqlContext {
  private final ConnectionInfo connection;

  public SqlContext(ConnectionInfo connection) {
    this.connection = connection;
  }

  public ConnectionInfo getConnection() {
    return connection;
  }
}
