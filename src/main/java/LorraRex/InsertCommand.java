package LorraRex;

/**
 * An INSERT (or, by its statement type, an UPSERT): the table and its columns with their values,
 * or the query whose rows are inserted.
 */
public class InsertCommand extends SqlStatement {
  /**
   * Copied by copyFrom, so a clone keeps INSERT or UPSERT.
   */
  protected String statementType = "INSERT";
  private SelectQuery selectQuery;

  public InsertCommand(SqlContext context) {
    super(context);
  }

  /**
   * Parses {@code INSERT [INTO] table (columns) VALUES (values)} or {@code ... (columns) SELECT ...}
   * from a cursor on the INSERT or UPSERT keyword.
   */
  public InsertCommand(ResultCursor cursor, SqlContext context) throws Exception {
    super(context);
    // Consumes the INSERT or UPSERT keyword; INTO is optional.
    cursor.read();
    cursor.readIf("INTO");
    setTable(SqlParser.parseTableName(cursor, context));
    // A column list is required. There is no form of INSERT without one.
    if (!cursor.peek().matches(DataType.LEFT_PAREN.text)) {
      throw cursor.syntaxError(StringUtil.format("Expected the column list but found '{0}'.", cursor.peek().text));
    }
    cursor.read();
    ParameterList<ColumnReference> names = SqlParser.parseColumnList(cursor, this);
    cursor.expect(DataType.RIGHT_PAREN.text);
    ParameterList<ColumnReference> columns = new ParameterList<ColumnReference>();
    // With a SELECT, the columns are only names, and the values come from the query's rows.
    if (SqlParser.isSelectAhead(cursor)) {
      selectQuery = SqlParser.parseQuery(cursor, context);
      columns.addAll(names);
    } else {
      cursor.expect("VALUES");
      cursor.expect(DataType.LEFT_PAREN.text);
      // One expression per named column. Too few values fail on the comma expected here; too many
      // are caught after the loop.
      for (int i = 0; i < names.size(); i++) {
        if (i > 0) {
          cursor.expect(",");
        }
        ColumnReference name = names.get(i);
        // A ParameterValue keeps the column's table and name together with its value expression.
        columns.add(new ParameterValue(name.getTable(), name.getColumnName(), SqlParser.parseExpression(cursor, this)));
      }
      if (!cursor.peek().matches(DataType.RIGHT_PAREN.text)) {
        throw cursor.syntaxError("The number of values does not match the number of columns.");
      }
      cursor.read();
    }
    setColumns(columns);
    // Clauses after the values are parsed last, so they must follow the closing parenthesis or the
    // SELECT.
    SqlParser.parseTrailingClauses(this, cursor);
  }

  public String getStatementType() {
    return statementType;
  }

  public SelectQuery getSelectQuery() {
    return selectQuery;
  }

  @Override
  protected void copyFrom(SqlStatement source) {
    super.copyFrom(source);
    InsertCommand c = (InsertCommand) source;
    statementType = c.statementType;
    // The query is deep-copied, so changing the clone's query leaves the original untouched.
    selectQuery = c.selectQuery == null ? null : (SelectQuery) c.selectQuery.clone();
  }

  @Override
  public Object clone() {
    // The clone starts on the same options, and copyFrom fills in the rest.
    InsertCommand copy = new InsertCommand(options);
    copy.copyFrom(this);
    return copy;
  }
}
