package LorraRex;

/**
 * How an operation is called.
 */
public enum CallType {
  /**
   * The only way an operation is called here.
   */
  CALL_OPERATION
}
