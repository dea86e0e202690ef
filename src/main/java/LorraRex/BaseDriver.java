package LorraRex;

import java.sql.SQLException;
import java.util.HashSet;

/**
 * Base of the JDBC driver: the connection property name check.
 */
public abstract class BaseDriver {
  public BaseDriver() throws SQLException {
  }

  /**
   * Refuses a normalised property name that the driver does not know.
   */
  protected void checkInvalidPropertyName(HashSet<String> validNames, String name) throws SQLException {
    // The check is exact, so name must be normalised like validNames; SQLState 08001 signals a
    // connection failure.
    if (!validNames.contains(name)) {
      throw new SQLException("Unknown connection property: " + name + ".", "08001");
    }
  }
}
