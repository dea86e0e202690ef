/*
 * Holds a parsed SELECT and lets visitors and copies reach its parts. parse turns text into a
 * query, and the getters and setters expose the FROM tables, the ORDER BY columns, the DISTINCT
 * flag, the limit and the offset. The two accept methods walk its tables, and clone builds a new
 * query that copyFrom then fills.
 */
package LorraRex;

/**
 * A SELECT: its select list, the tables of its FROM clause, WHERE, ORDER BY and the row limit.
 */
public class SelectQuery extends SqlStatement implements QueryNode {
  private ParameterList<TableName> tables = new ParameterList<TableName>();
  private ParameterList<OrderColumn> orderBy = new ParameterList<OrderColumn>();
  private boolean distinct;
  /**
   * -1 means no limit, while offset starts at 0 rows skipped.
   */
  private int limit = -1;
  private int offset;

  public SelectQuery(SqlContext context) {
    super(context);
  }

  /** Parses the text of one SELECT statement. */
  public static SelectQuery parse(String sql) throws ProcessingException {
    try {
      ResultCursor cursor = new ResultCursor(sql);
      SelectQuery query = SqlParser.parseQuery(cursor, null);
      // Reads on from where parseQuery left the shared cursor, so this call must follow it; any
      // failure in either step is wrapped by ErrorFactory.
      SqlParser.parseTrailingClauses(query, cursor);
      return query;
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
  }

  public ParameterList<TableName> getTables() {
    return tables;
  }

  public ParameterList<OrderColumn> getOrderBy() {
    return orderBy;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  /** The most rows to return, or -1 for all. */
  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  public int getOffset() {
    return offset;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  @Override
  public void accept(Visitor visitor) throws Exception {
    super.accept(visitor);
    for (TableName table : tables) {
      visitor.visit(table);
    }
  }

  /**
   * Unlike the Visitor form, this visits only the tables and does not call the superclass.
   */
  public void accept(QueryVisitor visitor) throws Exception {
    for (TableName table : tables) {
      table.accept(visitor);
    }
  }

  @Override
  protected void copyFrom(SqlStatement source) {
    super.copyFrom(source);
    SelectQuery q = (SelectQuery) source;
    // Each table is cloned one by one, so changing a copy's table leaves the source's table
    // untouched.
    tables = new ParameterList<TableName>();
    for (TableName t : q.tables) {
      tables.add((TableName) t.clone());
    }
    orderBy = (ParameterList<OrderColumn>) q.orderBy.clone();
    distinct = q.distinct;
    limit = q.limit;
    offset = q.offset;
  }

  @Override
  public Object clone() {
    SelectQuery copy = new SelectQuery(options);
    copy.copyFrom(this);
    return copy;
  }
}
