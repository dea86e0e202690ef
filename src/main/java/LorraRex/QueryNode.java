package LorraRex;

/**
 * A node of a query plan that a {@link QueryVisitor} walks.
 */
public interface QueryNode {
  /**
   * Redeclared here so that a node can be copied through the interface.
   */
  Object clone();

  /**
   * Any exception the visitor throws passes out of accept.
   */
  void accept(QueryVisitor visitor) throws Exception;
}
