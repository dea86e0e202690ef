/*
 * Turns a token stream into statement parts by recursive descent. Each public reader consumes
 * tokens from the cursor and stops on the first token it does not own, so a statement builder
 * calls them in clause order and ends with parseTrailingClauses. Expressions descend from
 * parseExpression through the OR, AND, NOT and comparison levels down to parseOperand, so AND
 * binds tighter than OR. Named parameters are shared through the statement's parameter list, which
 * parseOperand extends as it reads. Joins, GROUP BY and subqueries fail with a syntax error at the
 * cursor.
 */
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
  /**
   * Keywords that an unquoted identifier may not be read as, so a clause keyword right after a
   * table or expression, as in FROM t WHERE, is not taken for an alias or a name.
   */
  private static final HashSet<String> RESERVED = new HashSet<String>(Arrays.asList(
      "WHERE", "SET", "ORDER", "GROUP", "HAVING", "LIMIT", "OFFSET", "FETCH", "JOIN", "INNER", "LEFT", "RIGHT",
      "FULL", "CROSS", "OUTER", "ON", "VALUES", "OUTPUT", "FROM", "UNION", "EXCEPT", "INTERSECT", "SELECT",
      "AND", "OR", "NOT", "WITH"));

  private static boolean isName(DataType t) {
    // Quoted identifiers are always names, even a quoted WHERE; unquoted ones are checked in upper
    // case, so where and Where are reserved too.
    return t.kind == DataType.QUOTED_IDENTIFIER || (t.kind == DataType.IDENTIFIER && !RESERVED.contains(t.text.toUpperCase()));
  }

  private static String readName(ResultCursor cursor, String what) throws Exception {
    DataType t = cursor.peek();
    if (!isName(t)) {
      throw cursor.syntaxError("Expected " + what + ".");
    }
    cursor.read();
    return t.value;
  }

  /** An alias after AS, or a name that is not a keyword; null when there is none. */
  private static String readAlias(ResultCursor cursor) throws Exception {
    if (cursor.peek().matches("AS")) {
      cursor.read();
      return readName(cursor, "an alias");
    }
    // Without AS, a following non-reserved name is the alias, so FROM t x aliases t as x while
    // FROM t WHERE leaves WHERE unread.
    return isName(cursor.peek()) ? cursor.read().value : null;
  }

  /** Reads {@code [catalog.][schema.]table [[AS] alias]}. */
  public static TableName parseTableName(ResultCursor cursor, SqlContext options) throws Exception {
    ArrayList<String> parts = new ArrayList<String>();
    parts.add(readName(cursor, "a table name"));
    while (cursor.peek().matches(".")) {
      cursor.read();
      parts.add(readName(cursor, "a table name"));
    }
    // The last part is the table, the one before it the schema and the one before that the
    // catalog; for a.b.c.d the name is d, the schema c and the catalog b, and a is read but
    // dropped.
    int n = parts.size();
    String name = parts.get(n - 1);
    String schema = n > 1 ? parts.get(n - 2) : null;
    String catalog = n > 2 ? parts.get(n - 3) : null;
    return TableName.builder(catalog, schema, name).setAlias(readAlias(cursor)).build();
  }

  /** Reads {@code OUTPUT items}; null when the statement has no OUTPUT clause. */
  public static OutputClause parseOutputClause(ResultCursor cursor, SqlStatement statement) throws Exception {
    if (!cursor.peek().matches("OUTPUT")) {
      return null;
    }
    cursor.read();
    return new OutputClause(parseSelectList(cursor, statement));
  }

  /** Reads the tables of a FROM clause (after FROM) into the query. */
  public static void parseFromClause(SqlContext context, SelectQuery target, ResultCursor cursor) throws Exception {
    while (true) {
      TableName table = parseTableName(cursor, context);
      // Only the first table of the list becomes the query's main table; every table, the first
      // included, is also appended to the table list.
      if (target.getTable() == null) {
        target.setTable(table);
      }
      target.getTables().add(table);
      DataType next = cursor.peek();
      // Joins are checked after each table, so FROM a, b JOIN c fails as well as FROM a JOIN c.
      if (next.matches("JOIN") || next.matches("INNER") || next.matches("LEFT") || next.matches("RIGHT")
          || next.matches("FULL") || next.matches("CROSS")) {
        throw cursor.syntaxError("Joins are not supported.");
      }
      if (!next.matches(",")) {
        return;
      }
      cursor.read();
    }
  }

  /** Reads {@code WHERE condition}; null when the statement has no WHERE clause. */
  public static SqlExpression parseWhereClause(ResultCursor cursor, SqlStatement statement) throws Exception {
    if (!cursor.peek().matches("WHERE")) {
      return null;
    }
    cursor.read();
    return parseExpression(cursor, statement);
  }

  /** Ends the statement: only a semicolon may follow it. */
  public static void parseTrailingClauses(SqlStatement statement, ResultCursor cursor) throws Exception {
    // At most one semicolon is skipped; a second one, or any other leftover token, is an error.
    cursor.readIf(";");
    if (cursor.hasMore()) {
      throw cursor.syntaxError("Incorrect syntax.");
    }
  }

  /** Reads a comma-separated list of column names. */
  public static ParameterList<ColumnReference> parseColumnList(ResultCursor cursor, SqlStatement statement) throws Exception {
    ParameterList<ColumnReference> columns = new ParameterList<ColumnReference>();
    do {
      // From the second round on, the token read here is the comma that the loop condition saw.
      if (!columns.isEmpty()) {
        cursor.read();
      }
      String name = readName(cursor, "a column name");
      String table = null;
      // Only one dot is allowed: t.c gives table t and column c, and a second dot is left unread.
      if (cursor.peek().matches(".")) {
        cursor.read();
        table = name;
        name = readName(cursor, "a column name");
      }
      columns.add(new ParameterValue(table, name, null));
    } while (cursor.peek().matches(","));
    return columns;
  }

  /** Whether a SELECT, or a parenthesised one, comes next. */
  public static boolean isSelectAhead(ResultCursor cursor) throws Exception {
    DataType[] next = cursor.peek(2);
    // peek(2) can return a single token near the end of the text, hence the length check before
    // the second one is looked at.
    return next[0].matches("SELECT") || (next[0].matches("(") && next.length > 1 && next[1].matches("SELECT"));
  }

  /**
   * Reads {@code SELECT [DISTINCT] [TOP n] items [FROM tables] [WHERE condition]
   * [ORDER BY column [ASC|DESC], ...] [LIMIT n] [OFFSET m [ROWS] [FETCH NEXT n ROWS ONLY]]}.
   */
  public static SelectQuery parseQuery(ResultCursor cursor, SqlContext context) throws Exception {
    // A parenthesised query is read recursively, so ((SELECT 1)) yields the inner query; clauses
    // after the closing parenthesis are left for the caller.
    if (cursor.peek().matches("(")) {
      cursor.read();
      SelectQuery inner = parseQuery(cursor, context);
      cursor.expect(")");
      return inner;
    }
    cursor.expect("SELECT");
    SelectQuery query = new SelectQuery(context);
    if (cursor.peek().matches("DISTINCT")) {
      cursor.read();
      query.setDistinct(true);
    }
    // TOP, LIMIT and FETCH NEXT all set the same limit and are read in that order, so the last one
    // present wins: SELECT TOP 5 ... LIMIT 10 keeps 10.
    if (cursor.peek().matches("TOP")) {
      cursor.read();
      query.setLimit(readCount(cursor));
    }
    query.setColumns(parseSelectList(cursor, query));
    if (cursor.peek().matches("FROM")) {
      cursor.read();
      parseFromClause(context, query, cursor);
    }
    // Clauses are accepted only in this fixed order; LIMIT before ORDER BY, for example, leaves
    // ORDER unread.
    query.setWhereClause(parseWhereClause(cursor, query));
    if (cursor.peek().matches("GROUP")) {
      throw cursor.syntaxError("GROUP BY is not supported.");
    }
    if (cursor.peek().matches("ORDER")) {
      cursor.read();
      cursor.expect("BY");
      do {
        if (!query.getOrderBy().isEmpty()) {
          cursor.read();
        }
        String column = readName(cursor, "a column name");
        // A qualified sort column such as t.c keeps only its last part, c.
        while (cursor.peek().matches(".")) {
          cursor.read();
          column = readName(cursor, "a column name");
        }
        // ASC is the default; the matching keyword is consumed when present, so col, col ASC and
        // col DESC all parse.
        SortOrder order = SortOrder.Asc;
        if (cursor.peek().matches("DESC")) {
          order = SortOrder.Desc;
        }
        cursor.readIf(order == SortOrder.Desc ? "DESC" : "ASC");
        query.getOrderBy().add(new OrderColumn(column, order));
        if (!cursor.peek().matches(",")) {
          break;
        }
      } while (true);
    }
    if (cursor.peek().matches("LIMIT")) {
      cursor.read();
      query.setLimit(readCount(cursor));
    }
    if (cursor.peek().matches("OFFSET")) {
      cursor.read();
      query.setOffset(readCount(cursor));
      // ROWS and ROW are each optional, so OFFSET 5 ROWS, OFFSET 5 ROW and OFFSET 5 are all
      // accepted.
      cursor.readIf("ROWS");
      cursor.readIf("ROW");
      // FETCH is recognised only after OFFSET; its count overrides any TOP or LIMIT read earlier,
      // and ONLY is required.
      if (cursor.peek().matches("FETCH")) {
        cursor.read();
        cursor.readIf("NEXT");
        cursor.readIf("FIRST");
        query.setLimit(readCount(cursor));
        cursor.readIf("ROWS");
        cursor.readIf("ROW");
        cursor.expect("ONLY");
      }
    }
    return query;
  }

  private static int readCount(ResultCursor cursor) throws Exception {
    boolean paren = cursor.peek().matches("(");
    if (paren) {
      cursor.read();
    }
    DataType t = cursor.peek();
    // Only plain digit runs are counts: 10 passes while 1.5 or 1e3 fail; a digit run beyond int
    // range makes Integer.parseInt throw NumberFormatException rather than a syntax error.
    if (t.kind != DataType.NUMBER || !t.text.matches("\\d+")) {
      throw cursor.syntaxError("Expected a row count.");
    }
    cursor.read();
    if (paren) {
      cursor.expect(")");
    }
    return Integer.parseInt(t.text);
  }

  private static ParameterList<ColumnReference> parseSelectList(ResultCursor cursor, SqlStatement statement) throws Exception {
    ParameterList<ColumnReference> items = new ParameterList<ColumnReference>();
    do {
      if (!items.isEmpty()) {
        cursor.read();
      }
      // Three tokens are looked at to spot t.* before falling back to a general expression; the
      // length check covers a list that ends early.
      DataType[] next = cursor.peek(3);
      if (next[0].matches("*")) {
        cursor.read();
        items.add(new ColumnReference(null, "*"));
        continue;
      }
      if (isName(next[0]) && next.length == 3 && next[1].matches(".") && next[2].matches("*")) {
        cursor.read();
        cursor.read();
        cursor.read();
        items.add(new ColumnReference(next[0].value, "*"));
        continue;
      }
      SqlExpression e = parseExpression(cursor, statement);
      String alias = readAlias(cursor);
      ColumnReference item;
      // A plain column reference keeps its own node and takes the alias; any other expression is
      // wrapped in a ComputedColumn whose default name counts list positions from one, so in
      // SELECT id, VERSION() the call is named Expr2.
      if (e instanceof ParameterValue) {
        item = (ColumnReference) e;
        item.setAlias(alias);
      } else {
        item = new ComputedColumn(e, alias != null ? alias : "Expr" + (items.size() + 1));
      }
      items.add(item);
    } while (cursor.peek().matches(","));
    return items;
  }

  /**
   * Reads a condition or value: OR over AND over NOT over comparisons (= &lt;&gt; != &lt; &gt;
   * &lt;= &gt;=, [NOT] LIKE, [NOT] IN (list), IS [NOT] NULL) of operands (literals, parameters,
   * column names, function calls and parenthesised expressions).
   */
  public static SqlExpression parseExpression(ResultCursor cursor, SqlStatement statement) throws Exception {
    // Each OR folds to the left: a OR b OR c becomes Or(Or(a, b), c), and because operands come
    // from parseAnd, a OR b AND c becomes Or(a, And(b, c)).
    SqlExpression left = parseAnd(cursor, statement);
    while (cursor.peek().matches("OR")) {
      cursor.read();
      left = new BinaryCondition(left, LogicalOperator.Or, parseAnd(cursor, statement));
    }
    return left;
  }

  private static SqlExpression parseAnd(ResultCursor cursor, SqlStatement statement) throws Exception {
    SqlExpression left = parseNot(cursor, statement);
    while (cursor.peek().matches("AND")) {
      cursor.read();
      left = new BinaryCondition(left, LogicalOperator.And, parseNot(cursor, statement));
    }
    return left;
  }

  private static SqlExpression parseNot(ResultCursor cursor, SqlStatement statement) throws Exception {
    if (cursor.peek().matches("NOT")) {
      cursor.read();
      // NOT recurses on itself, so NOT NOT x nests twice; the result is a BinaryCondition with a
      // null right side.
      return new BinaryCondition(parseNot(cursor, statement), LogicalOperator.Not, null);
    }
    return parseComparison(cursor, statement);
  }

  private static SqlExpression parseComparison(ResultCursor cursor, SqlStatement statement) throws Exception {
    SqlExpression left = parseOperand(cursor, statement);
    DataType t = cursor.peek();
    // Both the operator's own text and != map to NOT_EQUAL; the right side is a single operand,
    // not a full expression.
    for (ComparisonOperator op : new ComparisonOperator[]{ComparisonOperator.EQUAL, ComparisonOperator.NOT_EQUAL,
        ComparisonOperator.BIGGER, ComparisonOperator.BIGGER_EQUAL, ComparisonOperator.SMALLER, ComparisonOperator.SMALLER_EQUAL}) {
      if (t.matches(op.text) || (op == ComparisonOperator.NOT_EQUAL && t.matches("!="))) {
        cursor.read();
        return new Comparison(left, op, parseOperand(cursor, statement));
      }
    }
    if (t.matches("IS")) {
      cursor.read();
      boolean not = cursor.peek().matches("NOT");
      cursor.readIf("NOT");
      cursor.expect("NULL");
      return new Comparison(left, not ? ComparisonOperator.IS_NOT_NULL : ComparisonOperator.IS_NULL, null);
    }
    // NOT after an operand is valid only before LIKE or IN, as in name NOT LIKE 'a%'; anything
    // else after it raises a syntax error.
    boolean not = t.matches("NOT");
    if (not) {
      cursor.read();
      t = cursor.peek();
    }
    if (t.matches("LIKE")) {
      cursor.read();
      return new Comparison(left, not ? ComparisonOperator.NOT_LIKE : ComparisonOperator.LIKE, parseOperand(cursor, statement));
    }
    if (t.matches("IN")) {
      cursor.read();
      cursor.expect("(");
      if (cursor.peek().matches("SELECT")) {
        throw cursor.syntaxError("Subqueries are not supported.");
      }
      // The IN list holds comma-separated operands and needs at least one, so IN () fails in
      // parseOperand with a syntax error.
      ArrayList<SqlExpression> items = new ArrayList<SqlExpression>();
      do {
        if (!items.isEmpty()) {
          cursor.read();
        }
        items.add(parseOperand(cursor, statement));
      } while (cursor.peek().matches(","));
      cursor.expect(")");
      return new Comparison(left, not ? ComparisonOperator.NOT_IN : ComparisonOperator.IN, new ExpressionList(items.toArray(new SqlExpression[0])));
    }
    if (not) {
      throw cursor.syntaxError("Expected LIKE or IN after NOT.");
    }
    return left;
  }

  private static SqlExpression parseOperand(ResultCursor cursor, SqlStatement statement) throws Exception {
    DataType t = cursor.peek();
    if (t.matches("(")) {
      cursor.read();
      if (cursor.peek().matches("SELECT")) {
        throw cursor.syntaxError("Subqueries are not supported.");
      }
      SqlExpression e = parseExpression(cursor, statement);
      cursor.expect(")");
      return e;
    }
    if (t.kind == DataType.STRING) {
      cursor.read();
      return literal(new CellValue(ValueType.STRING, t.value));
    }
    // A minus is folded into the number only when a number token follows it, so - 5 becomes the
    // literal -5.
    if (t.kind == DataType.NUMBER || (t.matches("-") && cursor.peek(2).length > 1 && cursor.peek(2)[1].kind == DataType.NUMBER)) {
      String sign = t.matches("-") ? cursor.read().text : "";
      return literal(new CellValue(ValueType.NUMBER, sign + cursor.read().text));
    }
    if (t.kind == DataType.PARAMETER) {
      cursor.read();
      return parameter(statement, t.text);
    }
    if (t.matches("NULL") || t.matches("TRUE") || t.matches("FALSE")) {
      cursor.read();
      return literal(t.matches("NULL") ? CellValue.nullValue() : t.matches("TRUE") ? CellValue.trueValue() : CellValue.falseValue());
    }
    if (isName(t)) {
      ArrayList<String> parts = new ArrayList<String>();
      parts.add(cursor.read().value);
      // A name followed by ( is a function call; its arguments are full expressions separated by
      // commas, and an empty list is allowed.
      if (cursor.peek().matches("(")) {
        // A function call, such as VERSION().
        cursor.read();
        ArrayList<SqlExpression> arguments = new ArrayList<SqlExpression>();
        while (!cursor.peek().matches(")")) {
          if (!arguments.isEmpty()) {
            cursor.expect(",");
          }
          arguments.add(parseExpression(cursor, statement));
        }
        cursor.read();
        return new FunctionCall(parts.get(0), new ExpressionList(arguments.toArray(new SqlExpression[0])));
      }
      while (cursor.peek().matches(".")) {
        cursor.read();
        parts.add(readName(cursor, "a column name"));
      }
      // The last part is the column and the earlier parts joined with dots form the table, so
      // s.t.c gives table s.t and column c; a lone name has a null table.
      String name = parts.remove(parts.size() - 1);
      return new ParameterValue(parts.isEmpty() ? null : String.join(".", parts), name, null);
    }
    throw cursor.syntaxError("Incorrect syntax.");
  }

  private static ParameterName literal(CellValue value) {
    // Literals are ParameterName objects with a null name that carry their value, and they are
    // never added to the statement's parameters.
    ParameterName p = new ParameterName(null);
    p.setValue(value);
    return p;
  }

  /** The parameter of that name; a name given twice is the same parameter, each ? a new one. */
  private static ParameterName parameter(SqlStatement statement, String name) {
    // Each ? is added as a new parameter; a named one is matched case-insensitively, so @id and
    // @ID in one statement return the same object.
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
