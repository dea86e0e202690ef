package LorraRex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Parses the parts of SQL statements from a token cursor: table names, select lists, FROM, WHERE
 * and ORDER BY clauses, and expressions. Column references are read as {@link ParameterValue}s,
 * literals as nameless {@link ParameterName}s and parameters as named ones, which are added to the
 * statement's parameters.
 */
public class SqlParser {
  private static final HashSet<String> RESERVED = new HashSet<String>(Arrays.asList(
      "WHERE", "SET", "ORDER", "GROUP", "HAVING", "LIMIT", "OFFSET", "FETCH", "JOIN", "INNER", "LEFT", "RIGHT",
      "FULL", "CROSS", "OUTER", "ON", "VALUES", "OUTPUT", "FROM", "UNION", "EXCEPT", "INTERSECT", "SELECT",
      "AND", "OR", "NOT", "WITH"));

  private static boolean isName(DataType t) {
    return t.kind == DataType.QUOTED_IDENTIFIER || (t.kind == DataType.IDENTIFIER && !RESERVED.contains(t.text.toUpperCase()));
  }

  private static String readName(ResultCursor cursor, String what) throws Exception {
    DataType t = cursor.readNext();
    if (!isName(t)) {
      throw cursor.lookupError("Expected " + what + ".");
    }
    cursor.readFirst();
    return t.value;
  }

  /** An alias after AS, or a name that is not a keyword; null when there is none. */
  private static String readAlias(ResultCursor cursor) throws Exception {
    if (cursor.readNext().matches("AS")) {
      cursor.readFirst();
      return readName(cursor, "an alias");
    }
    return isName(cursor.readNext()) ? cursor.readFirst().value : null;
  }

  /** Reads {@code [catalog.][schema.]table [[AS] alias]}. */
  public static TableName parseTableName(ResultCursor cursor, SqlContext options) throws Exception {
    ArrayList<String> parts = new ArrayList<String>();
    parts.add(readName(cursor, "a table name"));
    while (cursor.readNext().matches(".")) {
      cursor.readFirst();
      parts.add(readName(cursor, "a table name"));
    }
    int n = parts.size();
    String name = parts.get(n - 1);
    String schema = n > 1 ? parts.get(n - 2) : null;
    String catalog = n > 2 ? parts.get(n - 3) : null;
    return TableName.builder(catalog, schema, name).setAlias(readAlias(cursor)).build();
  }

  /** Reads {@code OUTPUT items}; null when the statement has no OUTPUT clause. */
  public static OutputClause parseOutputClause(ResultCursor cursor, SqlStatement statement) throws Exception {
    if (!cursor.readNext().matches("OUTPUT")) {
      return null;
    }
    cursor.readFirst();
    return new OutputClause(parseSelectList(cursor, statement));
  }

  /** Reads the tables of a FROM clause (after FROM) into the query. */
  public static void parseFromClause(SqlContext context, SelectQuery target, ResultCursor cursor) throws Exception {
    while (true) {
      TableName table = parseTableName(cursor, context);
      if (target.getTable() == null) {
        target.setTable(table);
      }
      target.getTables().add(table);
      DataType next = cursor.readNext();
      if (next.matches("JOIN") || next.matches("INNER") || next.matches("LEFT") || next.matches("RIGHT")
          || next.matches("FULL") || next.matches("CROSS")) {
        throw cursor.lookupError("Joins are not supported.");
      }
      if (!next.matches(",")) {
        return;
      }
      cursor.readFirst();
    }
  }

  /** Reads {@code WHERE condition}; null when the statement has no WHERE clause. */
  public static SqlExpression parseWhereClause(ResultCursor cursor, SqlStatement statement) throws Exception {
    if (!cursor.readNext().matches("WHERE")) {
      return null;
    }
    cursor.readFirst();
    return parseExpression(cursor, statement);
  }

  /** Ends the statement: only a semicolon may follow it. */
  public static void parseTrailingClauses(SqlStatement statement, ResultCursor cursor) throws Exception {
    cursor.setFilter(";");
    if (cursor.hasMore()) {
      throw cursor.lookupError("Incorrect syntax.");
    }
  }

  /** Reads a comma-separated list of column names. */
  public static ParameterList<ColumnReference> parseColumnList(ResultCursor cursor, SqlStatement statement) throws Exception {
    ParameterList<ColumnReference> columns = new ParameterList<ColumnReference>();
    do {
      if (!columns.isEmpty()) {
        cursor.readFirst();
      }
      String name = readName(cursor, "a column name");
      String table = null;
      if (cursor.readNext().matches(".")) {
        cursor.readFirst();
        table = name;
        name = readName(cursor, "a column name");
      }
      columns.add(new ParameterValue(table, name, null));
    } while (cursor.readNext().matches(","));
    return columns;
  }

  /** Whether a SELECT, or a parenthesised one, comes next. */
  public static boolean isSelectAhead(ResultCursor cursor) throws Exception {
    DataType[] next = cursor.readBatch(2);
    return next[0].matches("SELECT") || (next[0].matches("(") && next.length > 1 && next[1].matches("SELECT"));
  }

  /**
   * Reads {@code SELECT [DISTINCT] [TOP n] items [FROM tables] [WHERE condition]
   * [ORDER BY column [ASC|DESC], ...] [LIMIT n] [OFFSET m [ROWS] [FETCH NEXT n ROWS ONLY]]}.
   */
  public static SelectQuery parseQuery(ResultCursor cursor, SqlContext context) throws Exception {
    if (cursor.readNext().matches("(")) {
      cursor.readFirst();
      SelectQuery inner = parseQuery(cursor, context);
      cursor.setSortOrder(")");
      return inner;
    }
    cursor.setSortOrder("SELECT");
    SelectQuery query = new SelectQuery(context);
    if (cursor.readNext().matches("DISTINCT")) {
      cursor.readFirst();
      query.setDistinct(true);
    }
    if (cursor.readNext().matches("TOP")) {
      cursor.readFirst();
      query.setLimit(readCount(cursor));
    }
    query.setColumns(parseSelectList(cursor, query));
    if (cursor.readNext().matches("FROM")) {
      cursor.readFirst();
      parseFromClause(context, query, cursor);
    }
    query.setWhereClause(parseWhereClause(cursor, query));
    if (cursor.readNext().matches("GROUP")) {
      throw cursor.lookupError("GROUP BY is not supported.");
    }
    if (cursor.readNext().matches("ORDER")) {
      cursor.readFirst();
      cursor.setSortOrder("BY");
      do {
        if (!query.getOrderBy().isEmpty()) {
          cursor.readFirst();
        }
        String column = readName(cursor, "a column name");
        while (cursor.readNext().matches(".")) {
          cursor.readFirst();
          column = readName(cursor, "a column name");
        }
        SortOrder order = SortOrder.Asc;
        if (cursor.readNext().matches("DESC")) {
          order = SortOrder.Desc;
        }
        cursor.setFilter(order == SortOrder.Desc ? "DESC" : "ASC");
        query.getOrderBy().add(new OrderColumn(column, order));
        if (!cursor.readNext().matches(",")) {
          break;
        }
      } while (true);
    }
    if (cursor.readNext().matches("LIMIT")) {
      cursor.readFirst();
      query.setLimit(readCount(cursor));
    }
    if (cursor.readNext().matches("OFFSET")) {
      cursor.readFirst();
      query.setOffset(readCount(cursor));
      cursor.setFilter("ROWS");
      cursor.setFilter("ROW");
      if (cursor.readNext().matches("FETCH")) {
        cursor.readFirst();
        cursor.setFilter("NEXT");
        cursor.setFilter("FIRST");
        query.setLimit(readCount(cursor));
        cursor.setFilter("ROWS");
        cursor.setFilter("ROW");
        cursor.setSortOrder("ONLY");
      }
    }
    return query;
  }

  private static int readCount(ResultCursor cursor) throws Exception {
    boolean paren = cursor.readNext().matches("(");
    if (paren) {
      cursor.readFirst();
    }
    DataType t = cursor.readNext();
    if (t.kind != DataType.NUMBER || !t.text.matches("\\d+")) {
      throw cursor.lookupError("Expected a row count.");
    }
    cursor.readFirst();
    if (paren) {
      cursor.setSortOrder(")");
    }
    return Integer.parseInt(t.text);
  }

  private static ParameterList<ColumnReference> parseSelectList(ResultCursor cursor, SqlStatement statement) throws Exception {
    ParameterList<ColumnReference> items = new ParameterList<ColumnReference>();
    do {
      if (!items.isEmpty()) {
        cursor.readFirst();
      }
      DataType[] next = cursor.readBatch(3);
      if (next[0].matches("*")) {
        cursor.readFirst();
        items.add(new ColumnReference(null, "*"));
        continue;
      }
      if (isName(next[0]) && next.length == 3 && next[1].matches(".") && next[2].matches("*")) {
        cursor.readFirst();
        cursor.readFirst();
        cursor.readFirst();
        items.add(new ColumnReference(next[0].value, "*"));
        continue;
      }
      SqlExpression e = parseExpression(cursor, statement);
      String alias = readAlias(cursor);
      ColumnReference item;
      if (e instanceof ParameterValue) {
        item = (ColumnReference) e;
        item.setAlias(alias);
      } else {
        item = new ComputedColumn(e, alias != null ? alias : "Expr" + (items.size() + 1));
      }
      items.add(item);
    } while (cursor.readNext().matches(","));
    return items;
  }

  /**
   * Reads a condition or value: OR over AND over NOT over comparisons (= &lt;&gt; != &lt; &gt;
   * &lt;= &gt;=, [NOT] LIKE, [NOT] IN (list), IS [NOT] NULL) of operands (literals, parameters,
   * column names, function calls and parenthesised expressions).
   */
  public static SqlExpression parseExpression(ResultCursor cursor, SqlStatement statement) throws Exception {
    SqlExpression left = parseAnd(cursor, statement);
    while (cursor.readNext().matches("OR")) {
      cursor.readFirst();
      left = new BinaryCondition(left, LogicalOperator.Or, parseAnd(cursor, statement));
    }
    return left;
  }

  private static SqlExpression parseAnd(ResultCursor cursor, SqlStatement statement) throws Exception {
    SqlExpression left = parseNot(cursor, statement);
    while (cursor.readNext().matches("AND")) {
      cursor.readFirst();
      left = new BinaryCondition(left, LogicalOperator.And, parseNot(cursor, statement));
    }
    return left;
  }

  private static SqlExpression parseNot(ResultCursor cursor, SqlStatement statement) throws Exception {
    if (cursor.readNext().matches("NOT")) {
      cursor.readFirst();
      return new BinaryCondition(parseNot(cursor, statement), LogicalOperator.Not, null);
    }
    return parseComparison(cursor, statement);
  }

  private static SqlExpression parseComparison(ResultCursor cursor, SqlStatement statement) throws Exception {
    SqlExpression left = parseOperand(cursor, statement);
    DataType t = cursor.readNext();
    for (ComparisonOperator op : new ComparisonOperator[]{ComparisonOperator.EQUAL, ComparisonOperator.NOT_EQUAL,
        ComparisonOperator.BIGGER, ComparisonOperator.BIGGER_EQUAL, ComparisonOperator.SMALLER, ComparisonOperator.SMALLER_EQUAL}) {
      if (t.matches(op.text) || (op == ComparisonOperator.NOT_EQUAL && t.matches("!="))) {
        cursor.readFirst();
        return new Comparison(left, op, parseOperand(cursor, statement));
      }
    }
    if (t.matches("IS")) {
      cursor.readFirst();
      boolean not = cursor.readNext().matches("NOT");
      cursor.setFilter("NOT");
      cursor.setSortOrder("NULL");
      return new Comparison(left, not ? ComparisonOperator.IS_NOT_NULL : ComparisonOperator.IS_NULL, null);
    }
    boolean not = t.matches("NOT");
    if (not) {
      cursor.readFirst();
      t = cursor.readNext();
    }
    if (t.matches("LIKE")) {
      cursor.readFirst();
      return new Comparison(left, not ? ComparisonOperator.NOT_LIKE : ComparisonOperator.LIKE, parseOperand(cursor, statement));
    }
    if (t.matches("IN")) {
      cursor.readFirst();
      cursor.setSortOrder("(");
      if (cursor.readNext().matches("SELECT")) {
        throw cursor.lookupError("Subqueries are not supported.");
      }
      ArrayList<SqlExpression> items = new ArrayList<SqlExpression>();
      do {
        if (!items.isEmpty()) {
          cursor.readFirst();
        }
        items.add(parseOperand(cursor, statement));
      } while (cursor.readNext().matches(","));
      cursor.setSortOrder(")");
      return new Comparison(left, not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, new ExpressionList(items.toArray(new SqlExpression[0])));
    }
    if (not) {
      throw cursor.lookupError("Expected LIKE or IN after NOT.");
    }
    return left;
  }

  private static SqlExpression parseOperand(ResultCursor cursor, SqlStatement statement) throws Exception {
    DataType t = cursor.readNext();
    if (t.matches("(")) {
      cursor.readFirst();
      if (cursor.readNext().matches("SELECT")) {
        throw cursor.lookupError("Subqueries are not supported.");
      }
      SqlExpression e = parseExpression(cursor, statement);
      cursor.setSortOrder(")");
      return e;
    }
    if (t.kind == DataType.STRING) {
      cursor.readFirst();
      return literal(new CellValue(ValueType.STRING, t.value));
    }
    if (t.kind == DataType.NUMBER || (t.matches("-") && cursor.readBatch(2).length > 1 && cursor.readBatch(2)[1].kind == DataType.NUMBER)) {
      String sign = t.matches("-") ? cursor.readFirst().text : "";
      return literal(new CellValue(ValueType.NUMBER, sign + cursor.readFirst().text));
    }
    if (t.kind == DataType.PARAMETER) {
      cursor.readFirst();
      return parameter(statement, t.text);
    }
    if (t.matches("NULL") || t.matches("TRUE") || t.matches("FALSE")) {
      cursor.readFirst();
      return literal(t.matches("NULL") ? CellValue.nullValue() : t.matches("TRUE") ? CellValue.trueValue() : CellValue.falseValue());
    }
    if (isName(t)) {
      ArrayList<String> parts = new ArrayList<String>();
      parts.add(cursor.readFirst().value);
      if (cursor.readNext().matches("(")) {
        // A function call, such as VERSION().
        cursor.readFirst();
        ArrayList<SqlExpression> arguments = new ArrayList<SqlExpression>();
        while (!cursor.readNext().matches(")")) {
          if (!arguments.isEmpty()) {
            cursor.setSortOrder(",");
          }
          arguments.add(parseExpression(cursor, statement));
        }
        cursor.readFirst();
        return new FunctionCall(parts.get(0), new ExpressionList(arguments.toArray(new SqlExpression[0])));
      }
      while (cursor.readNext().matches(".")) {
        cursor.readFirst();
        parts.add(readName(cursor, "a column name"));
      }
      String name = parts.remove(parts.size() - 1);
      return new ParameterValue(parts.isEmpty() ? null : String.join(".", parts), name, null);
    }
    throw cursor.lookupError("Incorrect syntax.");
  }

  private static ParameterName literal(CellValue value) {
    ParameterName p = new ParameterName(null);
    p.setValue(value);
    return p;
  }

  /** The parameter of that name; a name given twice is the same parameter, each ? a new one. */
  private static ParameterName parameter(SqlStatement statement, String name) {
    if (!name.equals("?")) {
      for (ParameterName p : statement.getParameters()) {
        if (name.equalsIgnoreCase(p.getName())) {
          return p;
        }
      }
    }
    ParameterName p = new ParameterName(name);
    statement.getParameters().add(p);
    return p;
  }
}
