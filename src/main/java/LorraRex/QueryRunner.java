package LorraRex;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Runs SQL on a connection of the driver and gives its rows.
 */
public class QueryRunner {
  public static ResultRow[] executeQuery(String sql, Object connection) throws ProcessingException {
    ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
    try (Statement st = ((Connection) connection).createStatement(); ResultSet rs = st.executeQuery(sql)) {
      ResultSetMetaData md = rs.getMetaData();
      while (rs.next()) {
        ResultRow row = RowFactory.newRow();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          row.setValue(md.getColumnLabel(i), rs.getString(i));
        }
        rows.add(row);
      }
    } catch (java.sql.SQLException e) {
      throw new ProcessingException(e.getSQLState(), e.getMessage(), e);
    }
    return rows.toArray(new ResultRow[0]);
  }
}
