package LorraRex;

/**
 * A node of a SQL statement tree.
 */
public abstract class SqlNode implements Cloneable {
  /** A copy of the node and of the nodes below it. */
  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Cannot happen: this class implements Cloneable, so Object.clone does not refuse.
      throw new IllegalStateException(e);
    }
  }
}
