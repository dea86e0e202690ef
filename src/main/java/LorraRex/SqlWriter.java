/*
 * Writes each statement's SQL by choosing a branch in statementText by its class, or by its
 * operation for DELETE and EXEC. Conditions and values are written by expression, which calls
 * itself for nested parts. A nested SELECT goes through query, which uses the renderer when one
 * was given and this writer otherwise. Set the dialect and parameter mark before calling write,
 * since identifiers and parameters are written during the call. Each write appends to one shared
 * buffer with nothing between statements. A statement kind or expression with no branch throws.
 */
package LorraRex;

/**
 * Writes statements as SQL text in a dialect. Queries nested in a statement are written by the
 * renderer the writer was made for, when it has one.
 */
public class SqlWriter {
  private final SqlRenderer renderer;
  /**
   * Every identifier in the output goes through this dialect's quote.
   */
  private SqlDialect dialect = SqlDialect.DEFAULT;
  /**
   * Null by default, so parameters are written by their own names until a mark is set.
   */
  private String parameterMark;
  /**
   * Holds the output of every write call, joined directly, so two writes give one run-on text.
   */
  private final StringBuilder text = new StringBuilder();

  private SqlWriter(SqlRenderer renderer) {
    this.renderer = renderer;
  }

  public static SqlWriter forRenderer(SqlRenderer renderer) {
    return new SqlWriter(renderer);
  }

  /**
   * With no renderer, nested queries are written by statementText of this same writer.
   */
  public static SqlWriter create() {
    return new SqlWriter(null);
  }

  public void setDialect(SqlDialect dialect) {
    this.dialect = dialect;
  }

  /** The mark each named parameter is written as, such as ? for JDBC; null writes the names. */
  public void setParameterMark(String parameterMark) {
    this.parameterMark = parameterMark;
  }

  public void write(SqlStatement statement) throws Exception {
    text.append(statementText(statement));
  }

  public String getText() {
    return text.toString();
  }

  private String statementText(SqlStatement s) throws Exception {
    StringBuilder sb = new StringBuilder();
    if (s instanceof SelectQuery) {
      SelectQuery q = (SelectQuery) s;
      sb.append("SELECT ").append(q.isDistinct() ? "DISTINCT " : "").append(items(q.getColumns()));
      for (int i = 0; i < q.getTables().size(); i++) {
        // The first table gets " FROM " and the rest get ", ", so tables a and b give " FROM a,
        // b". With no tables, no FROM is written.
        sb.append(i == 0 ? " FROM " : ", ").append(table(q.getTables().get(i)));
      }
      sb.append(where(q));
      for (int i = 0; i < q.getOrderBy().size(); i++) {
        OrderColumn o = q.getOrderBy().get(i);
        // Only the quoted column name is written, with no table prefix. Any order other than Desc
        // is written as ASC.
        sb.append(i == 0 ? " ORDER BY " : ", ").append(dialect.quote(o.getColumnName())).append(o.getSortOrder() == SortOrder.Desc ? " DESC" : " ASC");
      }
      // A negative limit means none, but 0 still writes LIMIT 0. OFFSET is written only when it is
      // positive.
      if (q.getLimit() >= 0) {
        sb.append(" LIMIT ").append(q.getLimit());
      }
      if (q.getOffset() > 0) {
        sb.append(" OFFSET ").append(q.getOffset());
      }
    } else if (s instanceof InsertCommand) {
      InsertCommand c = (InsertCommand) s;
      sb.append(c.getStatementType()).append(" INTO ").append(table(c.getTable())).append(" (");
      StringBuilder values = new StringBuilder();
      for (int i = 0; i < c.getColumns().size(); i++) {
        ColumnReference col = c.getColumns().get(i);
        sb.append(i > 0 ? ", " : "").append(dialect.quote(col.getColumnName()));
        // Each column must be a ParameterValue, or the cast throws. Names and values are built
        // side by side, and the values are used only when there is no select query.
        values.append(i > 0 ? ", " : "").append(expression(((ParameterValue) col).getValue()));
      }
      // With a select query the collected values are dropped, giving INSERT INTO t (a, b) SELECT
      // ....
      sb.append(") ").append(c.getSelectQuery() != null ? query(c.getSelectQuery()) : "VALUES (" + values + ")");
    } else if (s instanceof UpdateStatement) {
      UpdateStatement u = (UpdateStatement) s;
      sb.append("UPDATE ").append(table(u.getTable())).append(" SET ");
      // With a select query the SET is written in row form: SET (a, b) = (SELECT ...).
      if (u.getSelectQuery() != null) {
        sb.append('(');
        for (int i = 0; i < u.getColumns().size(); i++) {
          sb.append(i > 0 ? ", " : "").append(dialect.quote(u.getColumns().get(i).getColumnName()));
        }
        sb.append(") = (").append(query(u.getSelectQuery())).append(')');
      } else {
        for (int i = 0; i < u.getColumns().size(); i++) {
          ParameterValue col = (ParameterValue) u.getColumns().get(i);
          sb.append(i > 0 ? ", " : "").append(column(col)).append(" = ").append(expression(col.getValue()));
        }
      }
      sb.append(where(u));
    } else if (s.getOperation() == OperationType.DELETE) {
      sb.append("DELETE FROM ").append(table(s.getTable())).append(where(s));
    } else if (s.getOperation() == OperationType.EXECUTE) {
      sb.append("EXEC ").append(table(s.getTable()));
      for (int i = 0; i < s.getColumns().size(); i++) {
        ParameterValue arg = (ParameterValue) s.getColumns().get(i);
        // A named argument is written as @name = value and a positional one as the value alone.
        // The first argument is preceded by a space, giving EXEC p @x = 1, 2.
        sb.append(i > 0 ? ", " : " ").append(arg.getColumnName() != null ? "@" + arg.getColumnName() + " = " : "").append(expression(arg.getValue()));
      }
    } else {
      // Any other operation, such as GETDELETED or UNKNOWN, ends up here.
      throw SqlErrors.create("The statement cannot be written as SQL.");
    }
    return sb.toString();
  }

  private String query(SelectQuery q) throws Exception {
    return renderer != null ? renderer.toSql(q) : statementText(q);
  }

  private String where(SqlStatement s) throws Exception {
    return s.getWhereClause() == null ? "" : " WHERE " + expression(s.getWhereClause());
  }

  private String table(TableName t) {
    StringBuilder sb = new StringBuilder();
    // Catalog, schema and name are joined by dots and null parts are skipped, so schema dbo with
    // name t gives the two quoted parts joined as dbo.t.
    for (String part : new String[]{t.getCatalog(), t.getSchema(), t.getName()}) {
      if (part != null) {
        sb.append(sb.length() > 0 ? "." : "").append(dialect.quote(part));
      }
    }
    // The alias is written only when it is non-null and marked as different from the name.
    if (t.isAliasDifferent() && t.getAlias() != null) {
      sb.append(" AS ").append(dialect.quote(t.getAlias()));
    }
    return sb.toString();
  }

  private String items(ParameterList<ColumnReference> items) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (ColumnReference c : items) {
      sb.append(sb.length() > 0 ? ", " : "");
      if (c instanceof ComputedColumn) {
        sb.append(expression(((ComputedColumn) c).getExpression()));
      } else {
        sb.append(column(c));
      }
      if (c.getAlias() != null) {
        sb.append(" AS ").append(dialect.quote(c.getAlias()));
      }
    }
    return sb.toString();
  }

  private String column(ColumnReference c) {
    // "*" is left unquoted, because quoting it would turn it into a column name.
    String name = c.getColumnName().equals("*") ? "*" : dialect.quote(c.getColumnName());
    return c.getTable() == null ? name : dialect.quote(c.getTable()) + "." + name;
  }

  private String expression(SqlExpression e) throws Exception {
    if (e instanceof BinaryCondition) {
      BinaryCondition b = (BinaryCondition) e;
      // NOT writes only its left operand and always puts it in parentheses.
      if (b.getOperator() == LogicalOperator.Not) {
        return "NOT (" + expression(b.getLeft()) + ")";
      }
      // The enum name is upper-cased, so And is written as AND.
      return operand(b, b.getLeft()) + " " + b.getOperator().name().toUpperCase() + " " + operand(b, b.getRight());
    }
    if (e instanceof Comparison) {
      Comparison c = (Comparison) e;
      // When the right side is null, only the left side and the operator text are written.
      return expression(c.getLeft()) + " " + c.getOperatorText() + (c.getRight() == null ? "" : " " + expression(c.getRight()));
    }
    if (e instanceof FunctionCall) {
      // The arguments go through expression, so an ExpressionList gives the parenthesized list
      // f(a, b).
      return ((FunctionCall) e).getName() + expression(((FunctionCall) e).getArguments());
    }
    if (e instanceof ExpressionList) {
      StringBuilder sb = new StringBuilder("(");
      for (SqlExpression item : ((ExpressionList) e).getItems()) {
        // The buffer starts with "(", so a length above 1 means an item has already been written.
        sb.append(sb.length() > 1 ? ", " : "").append(expression(item));
      }
      return sb.append(')').toString();
    }
    if (e instanceof ParameterName) {
      ParameterName p = (ParameterName) e;
      // A named parameter becomes the mark, or its name when there is no mark. An unnamed one is
      // written inline as a literal of its value in this dialect.
      return p.getName() != null ? (parameterMark != null ? parameterMark : p.getName()) : SqlReader.toSql(p.getValue(), dialect);
    }
    if (e instanceof ColumnReference) {
      return column((ColumnReference) e);
    }
    throw SqlErrors.create("The expression cannot be written as SQL.");
  }

  /** An AND or OR operand, in parentheses when it is a condition of the other operator. */
  private String operand(BinaryCondition parent, SqlExpression child) throws Exception {
    String s = expression(child);
    // For example, an OR inside an AND gives (a OR b) AND c, while an AND inside an AND stays a
    // AND b AND c. NOT is left bare because it writes its own parentheses.
    boolean other = child instanceof BinaryCondition && ((BinaryCondition) child).getOperator() != LogicalOperator.Not
        && ((BinaryCondition) child).getOperator() != parent.getOperator();
    return other ? "(" + s + ")" : s;
  }
}
