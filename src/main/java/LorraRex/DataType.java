package LorraRex;

/**
 * A token of SQL text: its kind, its text as written, its value (a name without its quotes, a
 * string without its quotes and with doubled quotes undone) and its position.
 */
public class DataType {
  public static final int IDENTIFIER = 0;
  public static final int QUOTED_IDENTIFIER = 1;
  public static final int STRING = 2;
  public static final int NUMBER = 3;
  public static final int PARAMETER = 4;
  public static final int OPERATOR = 5;
  public static final int END = 6;

  /**
   * A position of -1 marks a token not taken from SQL text.
   */
  public static final DataType LEFT_PAREN = new DataType(OPERATOR, "(", "(", -1);
  public static final DataType RIGHT_PAREN = new DataType(OPERATOR, ")", ")", -1);
  /** The dialect of a data source whose dialect is not known. */
  public static final DataType UNKNOWN = new DataType(-1, "UNKNOWN", "UNKNOWN", -1);

  public final int kind;
  public final String text;
  public final String value;
  public final int position;

  public DataType(int kind, String text, String value, int position) {
    this.kind = kind;
    this.text = text;
    this.value = value;
    this.position = position;
  }

  /** Whether this is the given keyword or operator; quoted names and strings match nothing. */
  public boolean matches(String s) {
    // The text is compared as written, ignoring case. A keyword in quotes is a name, so it does
    // not match.
    return (kind == IDENTIFIER || kind == OPERATOR) && text.equalsIgnoreCase(s);
  }
}
