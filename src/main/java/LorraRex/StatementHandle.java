package LorraRex;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A statement prepared on a database, to run with its parameters.
 */
public class StatementHandle {
  /**
   * close closes this prepared statement.
   */
  final PreparedStatement statement;

  StatementHandle(PreparedStatement statement) {
    this.statement = statement;
  }

  public void close() throws SQLException {
    statement.close();
  }
}
