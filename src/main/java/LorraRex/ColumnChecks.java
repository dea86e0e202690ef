package LorraRex;

/**
 * Checks of column lists.
 */
public class ColumnChecks {
  /** Whether the list holds {@code *}. */
  public static boolean hasWildcard(ParameterList<ColumnReference> columns) {
    for (ColumnReference c : columns) {
      // An exact match on the column name, so a qualified t.* counts too.
      if ("*".equals(c.getColumnName())) {
        return true;
      }
    }
    return false;
  }
}
