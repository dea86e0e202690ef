package LorraRex;

/**
 * The area an error belongs to.
 */
public enum ErrorType {
  /**
   * SQL is the area used when no type is given.
   */
  SQL,
  METADATA
}
