package LorraRex;

import java.sql.SQLException;

/**
 * Errors of the JDBC surface.
 */
public class SqlErrors {
  public static SQLException create(String message) {
    return new SQLException(message);
  }
}
