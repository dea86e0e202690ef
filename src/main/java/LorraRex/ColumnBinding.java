package LorraRex;

import java.sql.Types;

/**
 * The columns of a statement matched to the columns of the rows it is run with: each column's
 * name and the description of the row column of that name.
 */
public class ColumnBinding {
  public String[] columnNames;
  public ColumnMeta[] columns;

  public ColumnBinding(SelectStatement data, ParameterList<ColumnReference> statementColumns, ParameterList<ColumnReference> targetColumns,
      ParameterList<ColumnReference> values, ConnectionInfo connection) throws ProcessingException {
    try {
      ColumnMeta[] dataColumns = data.getColumns();
      columnNames = new String[statementColumns.size()];
      columns = new ColumnMeta[statementColumns.size()];
      for (int i = 0; i < columnNames.length; i++) {
        columnNames[i] = statementColumns.get(i).getColumnName();
        // There is no break: if several row columns match ignoring case, the last one wins.
        for (ColumnMeta c : dataColumns) {
          if (c.getName().equalsIgnoreCase(columnNames[i])) {
            columns[i] = c;
          }
        }
        if (columns[i] == null) {
          // A statement column with no row column of that name defaults to VARCHAR of size 2000.
          columns[i] = new ColumnMeta(null, null, columnNames[i], columnNames[i], Types.VARCHAR, 2000);
        }
      }
    } catch (ProcessingException e) {
      // A ProcessingException passes unchanged; any other exception is wrapped.
      throw e;
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
  }
}
