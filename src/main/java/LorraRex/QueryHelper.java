package LorraRex;

/**
 * Helpers of REST queries.
 */
public class QueryHelper {
  /** The operator of its SQL text (=, &lt;&gt;, !=, &gt;, &gt;=, &lt;, &lt;=, in, like), or null. */
  public static ComparisonOperator parseOperator(String text) {
    // Null text is read as empty. Other text is trimmed and compared ignoring case.
    String t = text == null ? "" : text.trim().toLowerCase();
    for (ComparisonOperator op : ComparisonOperator.values()) {
      if (op.text.equalsIgnoreCase(t)) {
        return op;
      }
    }
    // "!=" is taken as NOT_EQUAL only when no operator's own text matches it.
    return t.equals("!=") ? ComparisonOperator.NOT_EQUAL : null;
  }

  /** Whether the comma-separated operators hold the operator. */
  public static boolean supportsOperator(String operators, ComparisonOperator op) {
    // Each item goes through parseOperator, so spaces and case do not matter: "=, IN" holds in.
    for (String o : operators.split(",")) {
      if (parseOperator(o) == op) {
        return true;
      }
    }
    return false;
  }

  public static String getProperty(ConnectionInfo connection, String name) {
    return connection == null ? null : connection.getProperty(name);
  }
}
