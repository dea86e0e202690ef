package LorraRex;

/**
 * Decides which conditions of a SELECT the REST request can apply. analyzeFilters pushes them
 * into the query; the filter mode says whether the rows must be filtered again.
 */
public abstract class BaseQueryFilter {
  protected QueryBuilder query;
  protected ConnectionInfo settings;
  /**
   * Full until analyzeFilters runs.
   */
  private FilterMode filterMode = FilterMode.Full;

  public abstract void createQuery();

  public void setConnection(ConnectionInfo connection) {
    this.settings = connection;
  }

  /** How the column can be filtered: exactly when its description says it is filterable. */
  protected Object getFilterInfo(QueryEngine engine, TableName table, String field) throws ProcessingException {
    ColumnMeta c = MetadataHelper.getColumns(settings, table.getCatalog(), table.getSchema(), table.getName()).get(field);
    // A missing column, or a missing or unreadable filterable attribute, means the column is not
    // filterable.
    boolean filterable = c != null && StringUtil.toBoolean(c.getAttribute("other:filterable"), false);
    return new FilterInfo(filterable ? FilterInfo.Level.Ultimate : FilterInfo.Level.None, -1);
  }

  /** Pushes the conditions into the query; true when all of them could be. */
  protected boolean analyzeFilters(QueryContext context, FieldList fields) {
    if (query == null) {
      // Created once and reused; each call resets its table, columns, statement and connection.
      createQuery();
    }
    query.setTableMeta(context.table);
    query.setColumns(context.columns);
    query.setStatement(context.statement);
    query.setConnection(settings);
    try {
      boolean all = query.pushConditions(context.statement.getWhereClause());
      // Partial means the engine must filter the returned rows again.
      setFilterMode(all ? FilterMode.Full : FilterMode.Partial);
      return all;
    } catch (ProcessingException e) {
      // A failure while pushing sets None, so needsFullScan asks for every row.
      setFilterMode(FilterMode.None);
      return false;
    }
  }

  /** Whether all rows must be read whatever the conditions: when nothing was pushed. */
  protected boolean needsFullScan(QueryContext context) {
    return filterMode == FilterMode.None;
  }

  protected boolean isTransientError(Exception e) {
    // By default no error counts as transient.
    return false;
  }

  protected void setFilterMode(FilterMode mode) {
    this.filterMode = mode;
  }

  public FilterMode getFilterMode() {
    return filterMode;
  }
}
