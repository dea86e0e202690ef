package LorraRex;

/**
 * Writes a CREATE TABLE for a table in the dialect of its context: each column with its type,
 * NOT NULL and default, then the key constraint.
 */
public class CreateTableBuilder {
  private final SqlContext context;
  private TableName table;

  public CreateTableBuilder(SqlContext context) {
    this.context = context;
  }

  public void setTable(TableName table) {
    this.table = table;
  }

  String build(CreateTableStatement create, SqlContext context) {
    // A context passed to build takes precedence over the one given at construction. setTable must
    // be called first.
    SqlDialect dialect = (context != null ? context : this.context).getDialect();
    StringBuilder sql = new StringBuilder("CREATE ");
    // An empty type writes a plain CREATE TABLE; "TEMP" gives CREATE TEMP TABLE.
    if (!StringUtil.isNullOrEmpty(create.getTableType())) {
      sql.append(create.getTableType()).append(' ');
    }
    sql.append("TABLE ").append(dialect.getQualifiedName(table)).append(" (");
    for (int i = 0; i < create.getDefinitions().size(); i++) {
      ColumnDataType column = create.getDefinitions().get(i);
      // Column names are quoted by the dialect; the type is written exactly as given.
      sql.append(i > 0 ? ", " : "").append(dialect.quote(column.columnName)).append(' ').append(column.sqlType);
      // The default is appended verbatim after one space, with nothing added before it.
      sql.append(column.nullable ? "" : " NOT NULL").append(StringUtil.isNullOrEmpty(column.defaultValue) ? "" : " " + column.defaultValue);
    }
    // The constraint follows the last column after a comma; a null constraint adds nothing.
    return sql.append(create.constraint == null ? "" : ", " + create.constraint).append(')').toString();
  }
}
