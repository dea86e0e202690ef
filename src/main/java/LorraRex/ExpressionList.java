package LorraRex;

/**
 * A parenthesised list of expressions, as on the right of IN.
 */
public class ExpressionList extends SqlExpression {
  private SqlExpression[] items;

  public ExpressionList(SqlExpression[] items) {
    this.items = items;
  }

  public SqlExpression[] getItems() {
    return items;
  }

  @Override
  public Object clone() {
    // Each item is cloned in turn, so the copy shares no items with the original.
    ExpressionList c = (ExpressionList) super.clone();
    c.items = new SqlExpression[items.length];
    for (int i = 0; i < items.length; i++) {
      c.items[i] = (SqlExpression) items[i].clone();
    }
    return c;
  }
}
