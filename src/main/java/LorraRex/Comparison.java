package LorraRex;

/**
 * A comparison of two operands; IS NULL and IS NOT NULL have no right operand, IN and NOT IN an
 * {@link ExpressionList}.
 */
public class Comparison extends SqlExpression {
  private SqlExpression left;
  private final ComparisonOperator operator;
  private SqlExpression right;

  public Comparison(SqlExpression left, ComparisonOperator operator, SqlExpression right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public SqlExpression getLeft() {
    return left;
  }

  public SqlExpression getRight() {
    return right;
  }

  public ComparisonOperator getOperator() {
    return operator;
  }

  public String getOperatorText() {
    // The SQL text, for example NOT LIKE for NOT_LIKE.
    return operator.text;
  }

  @Override
  public Object clone() {
    Comparison c = (Comparison) super.clone();
    // Either side may be null; IS NULL and IS NOT NULL leave right null.
    c.left = left == null ? null : (SqlExpression) left.clone();
    c.right = right == null ? null : (SqlExpression) right.clone();
    return c;
  }
}
