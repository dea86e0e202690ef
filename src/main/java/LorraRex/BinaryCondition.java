/*
 * Models a logical condition as an expression node holding one operator and up to two
 * sub-expressions; clone deep-copies both sides so a copied tree can be rewritten without touching
 * the original.
 */
package LorraRex;

/**
 * Two conditions joined by AND or OR, or one condition negated by NOT.
 */
public class BinaryCondition extends SqlExpression {
  private SqlExpression left;
  private final LogicalOperator operator;
  private SqlExpression right;

  public BinaryCondition(SqlExpression left, LogicalOperator operator, SqlNode right) {
    this.left = left;
    this.operator = operator;
    // The right side is accepted as any SqlNode but is cast here, so a node that is not a
    // SqlExpression fails with ClassCastException.
    this.right = (SqlExpression) right;
  }

  public SqlExpression getLeft() {
    return left;
  }

  public SqlExpression getRight() {
    return right;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  @Override
  public Object clone() {
    BinaryCondition c = (BinaryCondition) super.clone();
    c.left = (SqlExpression) left.clone();
    // The right side may be null, so it is copied only when present.
    c.right = right == null ? null : (SqlExpression) right.clone();
    return c;
  }
}
