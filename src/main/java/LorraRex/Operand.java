package LorraRex;

/**
 * A side of a condition: a column, or a value, or the values of an IN list.
 */
public class Operand {
  public ColumnMeta column;
  public String value;
  public String[] values;

  public Operand(ColumnMeta column, String value, String[] values) {
    this.column = column;
    this.value = value;
    this.values = values;
  }

  /** The column's name, or the value. */
  public String getText() {
    // A column takes precedence over a value when both are set; with neither set this returns
    // null.
    return column != null ? column.getName() : value;
  }
}
