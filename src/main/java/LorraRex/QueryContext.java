package LorraRex;

/**
 * The statement a REST query is planned for, on one table with its columns.
 */
public class QueryContext {
  public final SqlStatement statement;
  public final TableInfo table;
  public final ColumnMetaMap columns;

  /**
   * The fields are final, but the objects they hold are the caller's own.
   */
  public QueryContext(SqlStatement statement, TableInfo table, ColumnMetaMap columns) {
    this.statement = statement;
    this.table = table;
    this.columns = columns;
  }
}
