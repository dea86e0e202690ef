package LorraRex;

/**
 * A condition pushed into a REST address: the parameter's name and value, the operator, and the
 * column it came from (null for one the query adds itself).
 */
public class Filter {
  private final String name;
  private final String value;
  private final ComparisonOperator operator;
  private final ColumnMeta column;

  public Filter(String name, String value, ComparisonOperator operator, ColumnMeta column) {
    this.name = name;
    this.value = value;
    this.operator = operator;
    this.column = column;
  }

  public String getName() {
    return name;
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
