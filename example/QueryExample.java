import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * A small JDBC client: connects with the URL given first and runs each further argument as SQL,
 * printing the rows or the update count.
 */
public class QueryExample {
  public static void main(String[] args) throws Exception {
    // args[0] is the JDBC URL; with no arguments this throws ArrayIndexOutOfBoundsException before
    // any connection is made.
    try (Connection connection = DriverManager.getConnection(args[0])) {
      for (int i = 1; i < args.length; i++) {
        try (Statement statement = connection.createStatement()) {
          // execute is true only when the first result is a result set; otherwise the update count
          // is printed.
          if (statement.execute(args[i])) {
            ResultSet rs = statement.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
              StringBuilder row = new StringBuilder();
              for (int c = 1; c <= md.getColumnCount(); c++) {
                // Each row prints as label=value pairs, e.g. "id=1 | name=null" for an SQL NULL.
                row.append(c > 1 ? " | " : "").append(md.getColumnLabel(c)).append('=').append(rs.getString(c));
              }
              System.out.println(row);
            }
          } else {
            System.out.println(statement.getUpdateCount() + " row(s) affected");
          }
        }
      }
    }
  }
}
