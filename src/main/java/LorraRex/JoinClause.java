package LorraRex;

/**
 * The join of a table: the joined table and the condition it is joined on.
 */
public class JoinClause implements Cloneable {
  private TableName table;
  private SqlExpression condition;

  public JoinClause(TableName table, SqlExpression condition) {
    this.table = table;
    this.condition = condition;
  }

  public TableName getTable() {
    return table;
  }

  @Override
  public Object clone() {
    // The table must not be null here. A null condition stays null; otherwise both parts are
    // cloned, so the copy shares neither with the original.
    return new JoinClause((TableName) table.clone(), condition == null ? null : (SqlExpression) condition.clone());
  }
}
