package LorraRex;

/**
 * A cursor over result rows.
 */
public interface SelectStatement {
  /**
   * Moves to the next row; false once no row is left.
   */
  boolean next() throws ProcessingException;

  Object getValue(int column) throws ProcessingException;

  String getString(int column) throws ProcessingException;

  /** The index of the column of that name (ignoring case), or -1. */
  int getColumnIndex(String name) throws ProcessingException;

  ColumnMeta[] getColumns() throws ProcessingException;

  int getUpdateCount() throws ProcessingException;

  void close() throws ProcessingException;
}
