package LorraRex;

/**
 * A cursor over result rows.
 */
public interface SelectStatement {
  boolean next() throws Exception;

  Object getValue(int column) throws Exception;

  String getString(int column) throws Exception;

  /** The index of the column of that name (ignoring case), or -1. */
  int getColumnIndex(String name) throws Exception;

  ColumnMeta[] getColumns() throws Exception;

  int getUpdateCount() throws Exception;

  void close() throws Exception;
}
