package LorraRex;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds the REST address of one statement on one table. The filters pushed into it fill the
 * {name} placeholders of the table's address templates; the others become query parameters.
 */
public abstract class QueryBuilder {
  protected OperationType commandType = OperationType.SELECT;
  protected TableInfo context;
  protected Hashtable<String, Filter> filters = new Hashtable<String, Filter>();
  protected String tableName;
  /**
   * Defaults: 100 rows starting at offset "0".
   */
  protected int limit = 100;
  protected String offset = "0";
  protected boolean fullScan;
  protected ColumnMetaMap columns = new ColumnMetaMap();
  protected ConnectionInfo parent;
  protected SqlStatement statement;
  protected Object options;
  /** The template buildUri chose last. */
  protected String uri;

  /** The address of the statement, relative to the organization. */
  public abstract String fetchResponse() throws ProcessingException;

  /** Pushes a condition into the address; false when it cannot be. */
  public boolean addFilterCondition(ComparisonOperator op, Operand left, Operand right, boolean negate) throws ProcessingException {
    return false;
  }

  /**
   * Pushes each condition of the AND chain (column op value, column IN list) with
   * addFilterCondition; true when every one was pushed.
   */
  public boolean pushConditions(SqlExpression where) throws ProcessingException {
    if (where == null) {
      return true;
    }
    if (where instanceof BinaryCondition && ((BinaryCondition) where).getOperator() == LogicalOperator.And) {
      boolean left = pushConditions(((BinaryCondition) where).getLeft());
      // The right side is pushed even when the left fails, so the address carries every condition
      // it can; the chain counts as pushed only when both sides were.
      return pushConditions(((BinaryCondition) where).getRight()) && left;
    }
    // Only column op value with the column on the left can be pushed; OR, NOT and value op column
    // stay with the engine.
    if (!(where instanceof Comparison) || !(((Comparison) where).getLeft() instanceof ParameterValue)) {
      return false;
    }
    Comparison c = (Comparison) where;
    String name = ((ParameterValue) c.getLeft()).getColumnName();
    ColumnMeta column = columns.get(name);
    // A column unknown to the table's metadata is pushed as text of 2000 characters.
    if (column == null) {
      column = new ColumnMeta(tableName, tableName, name, name, Types.VARCHAR, 2000);
    }
    Operand value;
    if (c.getRight() instanceof ExpressionList) {
      SqlExpression[] items = ((ExpressionList) c.getRight()).getItems();
      String[] values = new String[items.length];
      for (int i = 0; i < items.length; i++) {
        // A list holding anything but bound values cannot be pushed; a null value stays null in
        // the list.
        if (!(items[i] instanceof ParameterName)) {
          return false;
        }
        values[i] = ((ParameterName) items[i]).getValue() == null ? null : ((ParameterName) items[i]).getValue().asString(null);
      }
      value = new Operand(null, null, values);
    } else if (c.getRight() instanceof ParameterName && ((ParameterName) c.getRight()).getValue() != null) {
      value = new Operand(null, ((ParameterName) c.getRight()).getValue().asString(null), null);
    } else {
      return false;
    }
    return addFilterCondition(c.getOperator(), new Operand(column, null, null), value, false);
  }

  /** Pushes an ORDER BY column into the address; false when it cannot be. */
  public boolean addOrderBy(OrderColumn column) throws ProcessingException {
    return false;
  }

  /**
   * Fills the template with the most placeholders that the filters can all fill (names ignore
   * case; values are URL-encoded), and, with appendQuery, adds the other filters as query
   * parameters.
   */
  public String buildUri(Hashtable filters, String[] templates, boolean encode, boolean flag2, boolean flag3, boolean appendQuery,
      boolean flag5, boolean flag6, boolean flag7, boolean flag8, boolean fullScan) throws ProcessingException {
    Hashtable<String, Filter> used = new Hashtable<String, Filter>();
    uri = UrlBuilder.bestTemplate(filters, templates);
    String path = UrlBuilder.fill(filters, uri, encode, used);
    // No template could be filled from the filters; the error joins them all, e.g. "a or b".
    if (path == null) {
      throw ErrorFactory.create(ErrorType.SQL, 393218, "The table {0} needs a value for each of {1}.",
          new Object[]{tableName, String.join(" or ", templates)});
    }
    StringBuilder sb = new StringBuilder(path);
    if (appendQuery) {
      // Sorted keys give the same query string for the same filters.
      Enumeration keys = StringUtil.sortedKeys(filters);
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        Filter f = (Filter) filters.get(key);
        // Filters already placed in the path, null values and the empty key are left out.
        if (!used.containsKey(key) && f.getValue() != null && !key.isEmpty()) {
          // The first parameter opens with ?, later ones with &; a template that already holds ?
          // gets & at once.
          sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(key).append('=').append(encode ? StringUtil.urlEncode(f.getValue()) : f.getValue());
        }
      }
    }
    return sb.toString();
  }

  /** The error that kept the last SELECT address from being built, or null. */
  public String getLastErrorMessage() {
    return null;
  }

  public String getTableName() {
    return tableName;
  }

  /** The filters pushed so far, by parameter name. */
  public Hashtable getFilters() {
    return filters;
  }

  public Hashtable getValidFilters() {
    return filters;
  }

  public void setOperation(OperationType operation) {
    this.commandType = operation;
  }

  public void setTableMeta(TableInfo table) {
    this.context = table;
    if (table != null) {
      this.tableName = table.getName();
    }
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public void setStatement(SqlStatement statement) {
    this.statement = statement;
  }

  public void setColumns(ColumnMetaMap columns) {
    this.columns = columns;
  }

  public void setOptions(Object options) {
    this.options = options;
  }

  public void setConnection(ConnectionInfo connection) {
    this.parent = connection;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public void setOffset(String offset) {
    this.offset = offset;
  }

  /** Whether the template of the last address names one item (ends with a placeholder). */
  public boolean isSingleItem() {
    // The query part is cut first; e.g. projects/{id} and projects/{id}/ name one item,
    // projects?x={y} does not.
    return uri != null && uri.replaceAll("\\?.*$", "").matches(".*\\{[^}]+\\}/?$");
  }
}
