package LorraRex;

import java.util.List;

/**
 * A cursor over rows held in memory: each column reads the row's value of the column's name.
 */
public class ResultTable implements SelectStatement {
  private final ColumnMeta[] columns;
  private final List<ResultRow> rows;
  private int position = -1;

  public ResultTable(ColumnMeta[] columns, List<ResultRow> rows) {
    this.columns = columns;
    this.rows = rows;
  }

  public boolean next() {
    return ++position < rows.size();
  }

  public Object getValue(int column) throws ProcessingException {
    return getString(column);
  }

  public String getString(int column) throws ProcessingException {
    return rows.get(position).getValue(columns[column].getName());
  }

  public int getColumnIndex(String name) {
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getName().equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }

  public ColumnMeta[] getColumns() {
    return columns;
  }

  /** The rows are those of a query, which changes nothing. */
  public int getUpdateCount() {
    return -1;
  }

  public void close() {
    position = rows.size();
  }
}
