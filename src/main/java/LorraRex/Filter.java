package LorraRex;

/**
 * A condition pushed into a REST address: its value, the operator, and the column it came from
 * (null for one the query adds itself); the parameter's name is the key it is kept under.
 */
public class Filter {
  private final String value;
  private final ComparisonOperator operator;
  private final ColumnMeta column;

  /**
   * The name is not stored; it is the key under which the caller keeps this filter.
   */
  public Filter(String name, String value, ComparisonOperator operator, ColumnMeta column) {
    this.value = value;
    this.operator = operator;
    this.column = column;
  }

  public String getValue() {
    return value;
  }

  public ComparisonOperator getOperator() {
    return operator;
  }

  public ColumnMeta getColumn() {
    return column;
  }
}
