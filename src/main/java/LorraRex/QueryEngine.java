package LorraRex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The engine that runs statements on a connection. A statement on a built-in table runs through
 * the handler of its operation in a script run, whose items become rows. Of a SELECT, the REST
 * request applies the conditions that AzureDevOpsQueryFilter finds it can; the engine then
 * applies the rest of the WHERE condition (numbers compare as numbers, text ignoring case),
 * ORDER BY, OFFSET, LIMIT or TOP (else MaxRows) and the select list.
 */
public class QueryEngine {
  private final ConnectionInfo connection;

  public QueryEngine(ConnectionInfo connection) {
    this.connection = connection;
  }

  public ConnectionInfo getConnection() {
    return connection;
  }

  /** Reads one project of the organization; the error of that request when it fails. */
  public void testConnection() throws ProcessingException {
    run("TestConnection", null, null);
  }

  /** The handler of an operation. */
  protected ProcedureInterface createHandler(String operationName) {
    return StringUtil.equalsIgnoreCase(operationName, "TestConnection") ? new ConnectionTester() : new QueryHandler();
  }

  /** Runs the statement and gives its rows. */
  public SelectStatement execute(SqlStatement statement) throws ProcessingException {
    SqlStatement s = (SqlStatement) statement.clone();
    TableName name = s.getTable();
    TableInfo table = MetadataHelper.getTableMeta(connection, name.getCatalog(), name.getSchema(), name.getName(), true, false);
    if (!(s instanceof SelectQuery)) {
      List<ResultRow> rows = run("Query", s, table);
      return new ResultTable(new ColumnMeta[0], rows);
    }
    SelectQuery select = (SelectQuery) s;
    try {
      new OrMergeRewriter().apply(select);
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
    AzureDevOpsQueryFilter filter = new AzureDevOpsQueryFilter();
    filter.setConnection(connection);
    filter.createQuery();
    filter.analyzeFilters(new QueryContext(select, table, MetadataHelper.getColumns(connection, table.getCatalog(), table.getSchema(), table.getName())), null);
    boolean full = filter.getFilterMode() == FilterMode.Full;
    // The request is given the row limit and offset only when it returns exactly the rows asked for.
    boolean paged = full && select.getOrderBy().isEmpty()
        && (select.getOffset() == 0 || StringUtil.toBoolean(table.getAttribute("other:supportsOffset"), false));
    SelectQuery copy = (SelectQuery) select.clone();
    if (!paged) {
      copy.setLimit(-1);
      copy.setOffset(0);
    }
    List<ResultRow> rows = new ArrayList<ResultRow>();
    for (ResultRow row : run("Query", copy, table)) {
      for (Object f : filter.query.getValidFilters().values()) {
        Filter pushed = (Filter) f;
        if (pushed.getColumn() != null && pushed.getOperator() == ComparisonOperator.EQUAL && row.getValue(pushed.getColumn().getName()) == null) {
          row.setValue(pushed.getColumn().getName(), pushed.getValue());
        }
      }
      if (full || Boolean.TRUE.equals(evaluate(select.getWhereClause(), row))) {
        rows.add(row);
      }
    }
    rows.sort((a, b) -> {
      for (OrderColumn o : select.getOrderBy()) {
        int c = compare(valueOf(select, o.getColumnName(), a), valueOf(select, o.getColumnName(), b));
        if (c != 0) {
          return o.getSortOrder() == SortOrder.Desc ? -c : c;
        }
      }
      return 0;
    });
    return project(select, table, rows, paged ? 0 : select.getOffset(), select.getLimit() >= 0 ? select.getLimit() : connection.getMaxResults());
  }

  /** The rows of the select list, without repeats for DISTINCT, from the offset to the limit. */
  private static ResultTable project(SelectQuery select, TableInfo table, List<ResultRow> rows, int offset, int limit) throws ProcessingException {
    LinkedHashMap<String, ColumnMeta> columns = new LinkedHashMap<String, ColumnMeta>();
    for (ColumnReference item : select.getColumns()) {
      if (item.getColumnName().equals("*") && !(item instanceof ComputedColumn)) {
        for (ResultRow row : rows) {
          for (String key : row.getKeys()) {
            columns.putIfAbsent(key.toLowerCase(), new ColumnMeta(table.getName(), table.getName(), key, key, java.sql.Types.VARCHAR, 2000));
          }
        }
      } else {
        int type = item instanceof ComputedColumn && ((ComputedColumn) item).getExpression() instanceof ParameterName
            && ((ParameterName) ((ComputedColumn) item).getExpression()).getValue() != null
            ? ((ParameterName) ((ComputedColumn) item).getExpression()).getValue().getType() : java.sql.Types.VARCHAR;
        columns.putIfAbsent(item.getName().toLowerCase(), new ColumnMeta(table.getName(), table.getName(), item.getName(), item.getName(), type, 2000));
      }
    }
    ArrayList<ResultRow> out = new ArrayList<ResultRow>();
    ArrayList<List<String>> seen = new ArrayList<List<String>>();
    for (ResultRow row : rows) {
      ValueStore projected = new ValueStore();
      for (ColumnReference item : select.getColumns()) {
        if (item instanceof ComputedColumn) {
          Object v = evaluate(((ComputedColumn) item).getExpression(), row);
          projected.setValue(item.getName(), v == null ? null : v.toString());
        } else if (!item.getColumnName().equals("*")) {
          projected.setValue(item.getName(), row.getValue(item.getColumnName()));
        }
      }
      ArrayList<String> values = new ArrayList<String>();
      for (ColumnMeta c : columns.values()) {
        String v = projected.getCount(c.getName()) > 0 ? projected.getValue(c.getName()) : row.getValue(c.getName());
        projected.setValue(c.getName(), v);
        values.add(v);
      }
      if (!(select.isDistinct() && seen.contains(values))) {
        seen.add(values);
        out.add(projected);
      }
    }
    List<ResultRow> page = out.subList(Math.min(offset, out.size()), limit < 0 ? out.size() : (int) Math.min((long) offset + limit, out.size()));
    return new ResultTable(columns.values().toArray(new ColumnMeta[0]), page);
  }

  /** The row's value of a column, or of the column that a select item of that alias names. */
  private static Object valueOf(SelectQuery select, String name, ResultRow row) {
    for (ColumnReference item : select.getColumns()) {
      if (name.equalsIgnoreCase(item.getAlias()) && !(item instanceof ComputedColumn)) {
        name = item.getColumnName();
      }
    }
    try {
      return row.getValue(name);
    } catch (ProcessingException e) {
      return null;
    }
  }

  /**
   * The value of an expression on a row: text, a truth value, or null. A condition is true, false
   * or null when it cannot be known (a comparison with null).
   */
  static Object evaluate(SqlExpression e, ResultRow row) throws ProcessingException {
    if (e == null) {
      return Boolean.TRUE;
    }
    if (e instanceof ParameterName) {
      CellValue v = ((ParameterName) e).getValue();
      return v == null || v.isNull() ? null : v.getValueType() == ValueType.BOOLEAN ? (Object) Boolean.valueOf(v.asString(null)) : v.asString(null);
    }
    if (e instanceof ColumnReference) {
      return row.getValue(((ColumnReference) e).getColumnName());
    }
    if (e instanceof BinaryCondition) {
      BinaryCondition b = (BinaryCondition) e;
      Object left = truth(evaluate(b.getLeft(), row));
      if (b.getOperator() == LogicalOperator.Not) {
        return left == null ? null : !(Boolean) left;
      }
      Object right = truth(evaluate(b.getRight(), row));
      Boolean decisive = b.getOperator() == LogicalOperator.And ? Boolean.FALSE : Boolean.TRUE;
      return decisive.equals(left) || decisive.equals(right) ? decisive : left == null || right == null ? null : !decisive;
    }
    Comparison c = (Comparison) e;
    Object left = evaluate(c.getLeft(), row);
    ComparisonOperator op = c.getOperator();
    if (op == ComparisonOperator.IS_NULL || op == ComparisonOperator.IS_NOT_NULL) {
      return (left == null) == (op == ComparisonOperator.IS_NULL);
    }
    if (op == ComparisonOperator.IN || op == ComparisonOperator.NOT_IN) {
      boolean unknown = left == null;
      for (SqlExpression item : ((ExpressionList) c.getRight()).getItems()) {
        Object v = evaluate(item, row);
        if (left != null && v != null && compare(left, v) == 0) {
          return op == ComparisonOperator.IN;
        }
        unknown |= v == null;
      }
      return unknown ? null : op == ComparisonOperator.NOT_IN;
    }
    Object right = evaluate(c.getRight(), row);
    if (left == null || right == null) {
      return null;
    }
    if (op == ComparisonOperator.LIKE || op == ComparisonOperator.NOT_LIKE) {
      StringBuilder regex = new StringBuilder();
      for (char ch : right.toString().toCharArray()) {
        regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
      }
      boolean match = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(left.toString()).matches();
      return match == (op == ComparisonOperator.LIKE);
    }
    int r = compare(left, right);
    switch (op) {
      case EQUAL: return r == 0;
      case NOT_EQUAL: return r != 0;
      case BIGGER: return r > 0;
      case BIGGER_EQUAL: return r >= 0;
      case SMALLER: return r < 0;
      default: return r <= 0;
    }
  }

  private static Object truth(Object value) {
    return value instanceof Boolean ? value : null;
  }

  /** Orders two values: nulls first, numbers as numbers, the rest as text ignoring case. */
  private static int compare(Object a, Object b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    try {
      return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
    } catch (NumberFormatException e) {
      return a.toString().compareToIgnoreCase(b.toString());
    }
  }

  /** Runs an operation's handler on the statement in a script run, and gives the rows it pushed. */
  private List<ResultRow> run(String operation, SqlStatement statement, TableInfo table) throws ProcessingException {
    ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
    ContextHolder context = new ContextHolder(new EngineFactory(null), (c, item) -> {
      ValueStore row = new ValueStore();
      for (Object n : item.getNames(null, true)) {
        if (!((String) n).startsWith("_")) {
          row.setValues((String) n, item.getAttributeValues((String) n, false));
        }
      }
      rows.add(row);
    }, null, null, new DataStore(), 8);
    context.setObject("connection", connection);
    BaseContext input = new BaseContext();
    input.setValue("operationname", operation);
    if (statement != null) {
      context.setObject("command", new QueryRequest(statement, 0));
      input.setValue("table", table.getName());
      input.setValue("CatalogName", statement.getTable().getCatalog());
      input.setValue("SchemaName", statement.getTable().getSchema());
    }
    context.runProcedure(createHandler(operation), new BaseContext(), null, input, null);
    return rows;
  }
}
