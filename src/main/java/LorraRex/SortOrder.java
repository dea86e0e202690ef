package LorraRex;

/**
 * The direction of an ORDER BY column.
 */
public enum SortOrder {
  /**
   * Names keep this case, since Enum.valueOf matches them exactly.
   */
  Asc, Desc
}
