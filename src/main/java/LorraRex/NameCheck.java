package LorraRex;

/**
 * Whether a table name is a real name, rather than empty or the placeholder of a nested join or
 * query.
 */
public class NameCheck {
  public static boolean isValid(String name) {
    // A name holding four underscores in a row is rejected too.
    return !StringUtil.isNullOrEmpty(name) && !name.contains("____") && !name.equals("NESTED_JOIN") && !name.equals("NESTED_QUERY");
  }
}
