package LorraRex;

/**
 * A column of ORDER BY with its direction.
 */
public class OrderColumn {
  private final String columnName;
  private final SortOrder sortOrder;

  /**
   * Both fields are final, so the pair never changes after construction.
   */
  public OrderColumn(String columnName, SortOrder sortOrder) {
    this.columnName = columnName;
    this.sortOrder = sortOrder;
  }

  public String getColumnName() {
    return columnName;
  }

  public SortOrder getSortOrder() {
    return sortOrder;
  }
}
