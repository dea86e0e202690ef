package LorraRex;

/**
 * Rewrites the WHERE condition of a query from the bottom up: rewrite is called on each node after
 * its operands, and may return another node to put in its place.
 */
public class TreeRewriter {
  protected SqlNode rewrite(SqlNode node) throws Exception {
    if (node instanceof BinaryCondition) {
      BinaryCondition b = (BinaryCondition) node;
      SqlNode left = rewrite(b.getLeft());
      SqlNode right = b.getRight() == null ? null : rewrite(b.getRight());
      if (left != b.getLeft() || right != b.getRight()) {
        return new BinaryCondition((SqlExpression) left, b.getOperator(), right);
      }
    }
    return node;
  }

  public void apply(SelectQuery query) throws Exception {
    SqlExpression condition = query.getWhere().getCondition();
    if (condition != null) {
      query.getWhere().setCondition((SqlExpression) rewrite(condition));
    }
  }
}
