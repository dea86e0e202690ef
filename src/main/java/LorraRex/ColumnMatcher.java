package LorraRex;

/**
 * Picks columns by rank.
 */
public class ColumnMatcher {
  /** Adds to the list each column the rank function ranks at zero or above. */
  public static void collect(Iterable<? extends ColumnReference> columns, ParameterList matches, RankFunction rank) {
    for (ColumnReference c : columns) {
      // A negative rank leaves the column out; matches keep the input order.
      if (rank.rank(c) >= 0) {
        matches.add(c);
      }
    }
  }
}
