package LorraRex;

/**
 * What a statement does.
 */
public enum OperationType {
  /**
   * UNKNOWN stands for any statement that is none of the kinds above.
   */
  SELECT, INSERT, UPDATE, DELETE, GETDELETED, CREATE, EXECUTE, UNKNOWN
}
