package LorraRex;

/**
 * An open connection to a database that the driver copies results into (the cache), as the
 * listings and dialects of that database are given it: its address and the JDBC connection.
 */
public class ConnectionContext {
  final String url;
  final java.sql.Connection connection;

  public ConnectionContext(String url, java.sql.Connection connection) {
    this.url = url;
    this.connection = connection;
  }
}
