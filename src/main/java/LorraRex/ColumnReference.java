package LorraRex;

/**
 * A column, optionally qualified by its table; {@code *} stands for all columns. In a select list
 * it may carry an alias.
 */
public class ColumnReference extends SqlExpression {
  private final String table;
  private final String columnName;
  private String alias;

  /**
   * A null table means the column is unqualified.
   */
  public ColumnReference(String table, String columnName) {
    this.table = table;
    this.columnName = columnName;
  }

  public String getTable() {
    return table;
  }

  public String getColumnName() {
    return columnName;
  }

  /** The name the column goes by: its alias, or else its own name. */
  public String getName() {
    // A select item Title AS t is named t; without an alias it is named Title.
    return alias != null ? alias : columnName;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }
}
