package LorraRex;

/**
 * CREATE [type] TABLE: the table, its column definitions and its key constraint.
 */
public class CreateTableStatement extends SqlStatement {
  /**
   * This is empty rather than null, so by default the builder writes no type.
   */
  private String tableType = "";
  /**
   * The builder writes the definitions in the order they were added.
   */
  private final ParameterList<ColumnDataType> definitions = new ParameterList<ColumnDataType>();
  /** The key constraint, or null for none. */
  String constraint;

  public CreateTableStatement(SqlContext context) {
    super(context, OperationType.CREATE);
  }

  /** TEMP or TEMPORARY for a temporary table; empty for a table. */
  public String getTableType() {
    return tableType;
  }

  public void setTableType(String tableType) {
    this.tableType = tableType;
  }

  public ParameterList<ColumnDataType> getDefinitions() {
    return definitions;
  }
}
