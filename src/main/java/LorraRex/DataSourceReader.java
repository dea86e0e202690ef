/*
 * Walks the adapter's name and text pairs as a forward-only cursor. Column 0 is the name and
 * column 1 is the text, which is null for stream entries.
 */
package LorraRex;

/**
 * Reads the entries of a data store as rows of two columns, Name and Value.
 */
public class DataSourceReader implements SelectStatement {
  private final DataSourceAdapter adapter;
  /**
   * Starts before the first entry, so the first next() moves to index 0.
   */
  private int row = -1;

  public DataSourceReader(DataSourceAdapter adapter, EngineDefaults defaults) {
    this.adapter = adapter;
  }

  public boolean next() {
    row++;
    return row < adapter.getEntries().size();
  }

  public Object getValue(int column) {
    return adapter.getEntries().get(row)[column];
  }

  public String getString(int column) {
    return adapter.getEntries().get(row)[column];
  }

  public int getColumnIndex(String name) {
    return name.equalsIgnoreCase("Name") ? 0 : name.equalsIgnoreCase("Value") ? 1 : -1;
  }

  public ColumnMeta[] getColumns() {
    return new ColumnMeta[]{new ColumnMeta.Builder().setName("Name").build(), new ColumnMeta.Builder().setName("Value").build()};
  }

  public int getUpdateCount() {
    return -1;
  }

  public void close() {
    // Moving past the last entry makes any later next() return false.
    row = adapter.getEntries().size();
  }
}
