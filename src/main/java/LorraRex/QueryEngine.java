package LorraRex;

/**
 * The engine that runs statements on a connection.
 */
public class QueryEngine {
  private final ConnectionInfo connection;

  public QueryEngine(ConnectionInfo connection) {
    this.connection = connection;
  }

  public ConnectionInfo getConnection() {
    return connection;
  }
}
