package LorraRex;

/**
 * A table a plan reads, by name and alias.
 */
public class TableQuery {
  private final String tableName;
  private final String alias;

  public TableQuery(String tableName, String alias) {
    this.tableName = tableName;
    this.alias = alias;
  }

  public String getTableName() {
    return tableName;
  }

  public String getAlias() {
    return alias;
  }
}
