package LorraRex;

/**
 * The operator of a comparison, with its SQL text.
 */
public enum ComparisonOperator {
  EQUAL("="),
  NOT_EQUAL("<>"),
  BIGGER(">"),
  BIGGER_EQUAL(">="),
  SMALLER("<"),
  SMALLER_EQUAL("<="),
  LIKE("LIKE"),
  NOT_LIKE("NOT LIKE"),
  IN("IN"),
  NOT_IN("NOT IN"),
  IS_NULL("IS NULL"),
  IS_NOT_NULL("IS NOT NULL");

  /**
   * Written into the SQL as it is; the operators with two words keep their space.
   */
  public final String text;

  ComparisonOperator(String text) {
    this.text = text;
  }
}
