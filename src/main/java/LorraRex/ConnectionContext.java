package LorraRex;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An open connection to a database that the driver copies results into (the cache), as the
 * listings and dialects of that database are given it: its address and the JDBC connection.
 */
public class ConnectionContext {
  final String url;
  final Connection connection;
  /** The statement the connection was opened to run, or null. */
  final QueryRequest request;

  public ConnectionContext(String url, Connection connection) {
    // No statement, so request stays null.
    this(url, connection, null);
  }

  ConnectionContext(String url, Connection connection, QueryRequest request) {
    this.url = url;
    this.connection = connection;
    this.request = request;
  }

  public void close() throws SQLException {
    // Closes the JDBC connection; an SQLException goes to the caller.
    connection.close();
  }
}
