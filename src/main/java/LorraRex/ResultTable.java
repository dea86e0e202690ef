package LorraRex;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor over rows held in memory: each column reads the row's value of the column's name. The
 * rows of a change come with the count of changes, those of a query with -1.
 */
public class ResultTable implements SelectStatement {
  private final ColumnMeta[] columns;
  private final List<ResultRow> rows;
  private final int updateCount;
  /**
   * The cursor starts before the first row; the first next moves onto it.
   */
  private int position = -1;

  /** An empty table that addRow fills. */
  public ResultTable(ColumnMeta[] columns, ConnectionContext context) {
    this(columns, new ArrayList<ResultRow>(), -1);
  }

  public ResultTable(ColumnMeta[] columns, List<ResultRow> rows, MetadataRepository repository) {
    this(columns, rows, -1);
  }

  public ResultTable(ColumnMeta[] columns, List<ResultRow> rows, int updateCount) {
    this.columns = columns;
    this.rows = rows;
    this.updateCount = updateCount;
  }

  /** Adds a row of values, one per column in their order. */
  public void addRow(Object[] values) {
    ValueStore row = new ValueStore();
    for (int i = 0; i < columns.length; i++) {
      // A null stays null, any other value becomes its toString, so 5 gives "5". Fewer values than
      // columns throws.
      row.setValue(columns[i].getName(), values[i] == null ? null : values[i].toString());
    }
    rows.add(row);
  }

  public boolean next() {
    // After the last row this stays false and position keeps growing.
    return ++position < rows.size();
  }

  public Object getValue(int column) throws ProcessingException {
    return getString(column);
  }

  public String getString(int column) throws ProcessingException {
    // Reading before the first next or after the end is out of range and throws.
    return rows.get(position).getValue(columns[column].getName());
  }

  public int getColumnIndex(String name) {
    for (int i = 0; i < columns.length; i++) {
      // Names match ignoring case; the first match wins, and no match gives -1.
      if (columns[i].getName().equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }

  public ColumnMeta[] getColumns() {
    return columns;
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public void close() {
    // After close, next is always false.
    position = rows.size();
  }
}
