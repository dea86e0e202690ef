package LorraRex;

/**
 * How a database writes a name: the format that wraps it ({@code %s} for the name), the mark of a
 * parameter, and whether the name is quoted, upper-cased, trimmed, lower-cased, or left as it is
 * when it is quoted already.
 */
public class QuoteRule {
  private final String format;
  final String parameterMark;
  private final boolean quoted;
  private final boolean upperCase;
  private final boolean trimmed;
  private final boolean lowerCase;
  private final boolean keepQuoted;

  public QuoteRule(String format, String parameterMark, boolean quoted, boolean upperCase, boolean trimmed, boolean lowerCase, boolean keepQuoted) {
    this.format = format;
    this.parameterMark = parameterMark;
    this.quoted = quoted;
    this.upperCase = upperCase;
    this.trimmed = trimmed;
    this.lowerCase = lowerCase;
    this.keepQuoted = keepQuoted;
  }

  public String quote(String name) {
    // The format must hold %s. open is the text before it, e.g. "[" for "[%s]".
    String open = format.substring(0, format.indexOf("%s"));
    // A null name comes back null. With keepQuoted, a name that starts with open is kept as it is,
    // e.g. "[Id]" stays "[Id]".
    if (name == null || keepQuoted && !open.isEmpty() && name.startsWith(open)) {
      return name;
    }
    String n = trimmed ? name.trim() : name;
    // upperCase wins when lowerCase is also set.
    n = upperCase ? n.toUpperCase() : lowerCase ? n.toLowerCase() : n;
    // Example: " id" with "[%s]", trimmed and upperCase gives "[ID]". Without quoted, the name is
    // only trimmed and cased.
    return quoted ? String.format(format, n) : n;
  }
}
