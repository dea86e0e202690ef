package LorraRex;

/**
 * A record that makes a copy of itself.
 */
public interface CloneableRecord extends Cloneable {
  /**
   * Declared public and without CloneNotSupportedException, so callers need no try block.
   */
  Object clone();
}
