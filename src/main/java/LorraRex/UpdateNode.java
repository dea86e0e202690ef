package LorraRex;

/**
 * The plan of an UPDATE or DELETE: the table, the columns it is given with their values (the SET
 * list and the columns the WHERE condition sets equal to a value, which may address the rows), the
 * rest of the condition, and the items a lookup of the rows would read. A lookup is needed until a
 * visitor finds that the given values address the rows.
 */
public class UpdateNode implements QueryNode {
  private final TableName table;
  private final ParameterList<ColumnReference> columns = new ParameterList<ColumnReference>();
  private final ParameterList<SqlNode> items = new ParameterList<SqlNode>();
  private SqlExpression condition;
  private boolean requiresLookup;

  public UpdateNode(SqlStatement statement) {
    this.table = statement.getTable();
    columns.addAll(statement.getColumns());
    condition = statement.getWhereClause() == null ? null : splitEqualities(statement.getWhereClause());
    requiresLookup = statement.getWhereClause() != null;
  }

  /** Takes the column = value terms of an AND chain into the columns; returns what is left. */
  private SqlExpression splitEqualities(SqlExpression e) {
    if (e instanceof BinaryCondition && ((BinaryCondition) e).getOperator() == LogicalOperator.And) {
      SqlExpression left = splitEqualities(((BinaryCondition) e).getLeft());
      SqlExpression right = splitEqualities(((BinaryCondition) e).getRight());
      return left == null ? right : right == null ? left : new BinaryCondition(left, LogicalOperator.And, right);
    }
    if (e instanceof Comparison && ((Comparison) e).getOperator() == ComparisonOperator.EQUAL
        && ((Comparison) e).getLeft() instanceof ParameterValue && ((Comparison) e).getRight() instanceof ParameterName) {
      ParameterValue column = (ParameterValue) ((Comparison) e).getLeft();
      columns.add(new ParameterValue(column.getTable(), column.getColumnName(), ((Comparison) e).getRight()));
      return null;
    }
    return e;
  }

  public TableName getTable() {
    return table;
  }

  public ParameterList<ColumnReference> getColumns() {
    return columns;
  }

  public ParameterList<SqlNode> getItems() {
    return items;
  }

  public SqlExpression getCondition() {
    return condition;
  }

  public boolean requiresLookup() {
    return requiresLookup;
  }

  public void setRequiresLookup(boolean requiresLookup) {
    this.requiresLookup = requiresLookup;
  }

  public void accept(QueryVisitor visitor) throws Exception {
    visitor.visitNode(this);
    table.accept(visitor);
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
