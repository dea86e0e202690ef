/*
 * Builds the SQLException values the JDBC layer throws: a plain error carrying a message, or an
 * unsupported-feature error.
 */
package LorraRex;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Errors of the JDBC surface.
 */
public class SqlErrors {
  public static SQLException create(String message) {
    return new SQLException(message);
  }

  public static SQLFeatureNotSupportedException notSupported(String message) {
    return new SQLFeatureNotSupportedException(message);
  }
}
