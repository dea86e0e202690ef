package LorraRex;

/**
 * Walks the parts of a statement: the statement itself, its tables, columns and conditions.
 */
public interface Visitor {
  /**
   * Each node arrives as an Object, and any exception reaches the caller.
   */
  void visit(Object node) throws Exception;
}
