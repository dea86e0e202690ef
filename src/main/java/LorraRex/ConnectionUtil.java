package LorraRex;

import cdata.jdbc.azuredevops.AzureDevOpsConnection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Helpers of the JDBC surface.
 */
public class ConnectionUtil {
  /** The connection string a URL stands for: the text after the driver prefix itself. */
  public static String resolveUrl(String url) {
    return url;
  }

  public static Object getHandler(Connection connection) {
    // The connection must be an AzureDevOpsConnection; any other class throws ClassCastException.
    return ((AzureDevOpsConnection) connection).getHandler();
  }

  /** The error as the JDBC caller sees it; an engine error keeps its message and its code. */
  public static SQLException toSQLException(Exception e) {
    if (e instanceof SQLException) {
      return (SQLException) e;
    }
    // The source of a ProcessingException becomes the SQL state of the SQLException.
    if (e instanceof ProcessingException) {
      return new SQLException(e.getMessage(), ((ProcessingException) e).getSource(), e);
    }
    // Without a message the exception's toString is used, so the reason is never null.
    return new SQLException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
  }
}
