package LorraRex;

/**
 * An open connection to a database that the driver copies results into (the cache), as the
 * listings and dialects of that database are given it: its address and the JDBC connection.
 */
public class ConnectionContext {
  final String url;
  final java.sql.Connection connection;
  /** The statement the connection was opened to run, or null. */
  final QueryRequest request;

  public ConnectionContext(String url, java.sql.Connection connection) {
    this(url, connection, null);
  }

  ConnectionContext(String url, java.sql.Connection connection, QueryRequest request) {
    this.url = url;
    this.connection = connection;
    this.request = request;
  }

  public void close() throws java.sql.SQLException {
    connection.close();
  }
}
