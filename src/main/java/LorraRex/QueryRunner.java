/*
 * Turns each result row into a ResultRow keyed by column label, with every value read as a string;
 * a SQLException becomes a ProcessingException that carries its SQL state.
 */
package LorraRex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Runs SQL on a connection of the driver, with the values of its ? parameters, and gives its rows.
 */
public class QueryRunner {
  public static ResultRow[] executeQuery(String sql, Object connection, Object... parameters) throws ProcessingException {
    ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
    // Closing the statement at the end of this block also closes its result set, even when reading
    // fails.
    try (PreparedStatement st = ((Connection) connection).prepareStatement(sql)) {
      for (int i = 0; i < parameters.length; i++) {
        // JDBC parameter indexes start at 1, so argument i binds the (i+1)th ? mark.
        st.setObject(i + 1, parameters[i]);
      }
      ResultSet rs = st.executeQuery();
      ResultSetMetaData md = rs.getMetaData();
      while (rs.next()) {
        ResultRow row = RowFactory.newRow();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          row.setValue(md.getColumnLabel(i), rs.getString(i));
        }
        rows.add(row);
      }
    } catch (SQLException e) {
      throw new ProcessingException(e.getSQLState(), e.getMessage(), e);
    }
    return rows.toArray(new ResultRow[0]);
  }
}
