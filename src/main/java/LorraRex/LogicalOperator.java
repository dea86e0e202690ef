package LorraRex;

/**
 * The operator of a logical condition. Not has one operand, the left one.
 */
public enum LogicalOperator {
  /**
   * And and Or take both operands; Not takes only the left.
   */
  And, Or, Not
}
