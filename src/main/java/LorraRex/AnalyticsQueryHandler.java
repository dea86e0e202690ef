package LorraRex;

import java.util.Set;
import java.util.TreeSet;

/**
 * Runs a SELECT on an Analytics view: GETs the view's address (other:TableHref) with $select (the
 * statement's columns and those its WHERE condition and ORDER BY read), $filter (the WHERE
 * condition's AND chain of column-operator-value terms) and, when all of the WHERE condition went
 * into $filter and there is no ORDER BY, $top (LIMIT, else MaxRows). The rows are at /json/value, page after page (@odata.nextLink); the engine
 * applies the rest of the statement.
 */
public class AnalyticsQueryHandler extends RestOperation implements ProcedureInterface {
  /**
   * Indexed by the comparison operator's ordinal, so this order must follow the operator enum;
   * later operators are never pushed into $filter.
   */
  private static final String[] OPERATORS = {"eq", "ne", "gt", "ge", "lt", "le"};

  public String getName() {
    return "Query";
  }

  @Override
  public void createComponents() {
    connector = new AzureDevOpsConnector();
  }

  @Override
  public boolean supportsOperation(OperationType operation) {
    return operation == OperationType.SELECT;
  }

  @Override
  public void loadMetadata() throws ProcessingException {
    TableInfo[] views = connection.findTables(StringUtil.defaultIfEmpty(request.getParameter("CatalogName"), connection.getCatalog()), "Analytics", tableName);
    if (views.length == 0) {
      throw ErrorFactory.create(new ErrorDetail(ErrorType.METADATA, 393218, "The table " + tableName + " was not found."));
    }
    tableMeta = views[0];
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    initialize(request);
    SelectQuery select = (SelectQuery) command.getStatement();
    StringBuilder filter = new StringBuilder();
    // all is false when any term of the WHERE condition stays out of $filter and must be applied
    // by the engine.
    boolean all = addFilter(select.getWhereClause(), filter);
    TreeSet<String> aliases = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    for (ColumnReference c : select.getColumns()) {
      // A * column asks for every column, so no $select is sent and no further names are gathered.
      if (c.getColumnName().equals("*")) {
        names.clear();
        break;
      }
      // Computed columns are not view columns; only their alias is recorded.
      if (!(c instanceof ComputedColumn)) {
        names.add(c.getColumnName());
      }
      aliases.add(c.getName());
    }
    // The columns the WHERE condition and ORDER BY read are asked for too.
    if (!names.isEmpty()) {
      addColumns(select.getWhereClause(), names);
      for (OrderColumn o : select.getOrderBy()) {
        // An ORDER BY name that is an alias refers to a statement column, not a view column.
        if (!aliases.contains(o.getColumnName())) {
          names.add(o.getColumnName());
        }
      }
    }
    String columns = String.join(",", names);
    // $top only when the server's rows are final: leftover conditions or a later ORDER BY would
    // need rows past the limit. LIMIT 10 sends $top=10; no LIMIT sends MaxRows.
    int top = !all || !select.getOrderBy().isEmpty() ? -1 : select.getLimit() >= 0 ? select.getLimit() : connection.getMaxResults();
    String next = tableMeta.getAttribute("other:TableHref") + "?"
        + (columns.length() > 0 ? "$select=" + encode(columns) + "&" : "")
        + (filter.length() > 0 ? "$filter=" + encode(filter.toString()) + "&" : "")
        + (top >= 0 ? "$top=" + top : "");
    while (next != null) {
      // Drops the ? or & left by empty parts: with nothing to add, "href?" becomes "href".
      httpRequest.setUrl(next.replaceAll("[?&]$", ""));
      String body = send(httpRequest, new HttpConnection(httpRequest));
      for (ResultRow row : responseParser.parseRows(body, "/json/value")) {
        processRow(row);
      }
      // null when the page has no next link, which ends the loop.
      next = responseParser.readFirst(body, new String[]{"/json/@odata.nextLink"});
    }
  }

  private static String encode(String value) {
    // Any + left by the encoder becomes %20, so a space reaches the server as a space.
    return StringUtil.urlEncode(value).replace("+", "%20");
  }

  /** Adds the columns that the condition reads to the names. */
  private static void addColumns(SqlExpression e, Set<String> names) {
    if (e instanceof ColumnReference) {
      names.add(((ColumnReference) e).getColumnName());
    } else if (e instanceof BinaryCondition) {
      addColumns(((BinaryCondition) e).getLeft(), names);
      addColumns(((BinaryCondition) e).getRight(), names);
    } else if (e instanceof Comparison) {
      addColumns(((Comparison) e).getLeft(), names);
      addColumns(((Comparison) e).getRight(), names);
    }
  }

  /** Adds the terms of the AND chain to the filter; false when some of them cannot be. */
  private static boolean addFilter(SqlExpression e, StringBuilder filter) {
    if (e == null) {
      return true;
    }
    // Both sides are always visited, so every pushable term lands in the filter; true only when
    // both sides were pushed.
    if (e instanceof BinaryCondition && ((BinaryCondition) e).getOperator() == LogicalOperator.And) {
      boolean left = addFilter(((BinaryCondition) e).getLeft(), filter);
      return addFilter(((BinaryCondition) e).getRight(), filter) && left;
    }
    // Only a column on the left compared with a value on the right is pushed.
    if (!(e instanceof Comparison) || !(((Comparison) e).getLeft() instanceof ParameterValue) || !(((Comparison) e).getRight() instanceof ParameterName)
        || ((Comparison) e).getOperator().ordinal() >= OPERATORS.length) {
      return false;
    }
    CellValue value = ((ParameterName) ((Comparison) e).getRight()).getValue();
    // A comparison with NULL is left to the engine.
    if (value == null || value.isNull()) {
      return false;
    }
    String text = value.asString(null);
    filter.append(filter.length() > 0 ? " and " : "").append(((ParameterValue) ((Comparison) e).getLeft()).getColumnName())
        .append(' ').append(OPERATORS[((Comparison) e).getOperator().ordinal()]).append(' ')
        .append(value.getValueType() == ValueType.NUMBER || value.getValueType() == ValueType.BOOLEAN ? text.toLowerCase() : "'" + text.replace("'", "''") + "'");
    return true;
  }
}
