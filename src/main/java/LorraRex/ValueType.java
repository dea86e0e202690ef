package LorraRex;

/**
 * The kind of a value: in SQL cells and in JSON bodies.
 */
public enum ValueType {
  /**
   * The declaration order fixes each constant's ordinal; ARRAY follows UNKNOWN.
   */
  NULL, STRING, BOOLEAN, NUMBER, DATETIME, BINARY, UNKNOWN, ARRAY
}
