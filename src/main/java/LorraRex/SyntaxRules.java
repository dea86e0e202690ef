package LorraRex;

/**
 * Defines the syntax rules for a SQL dialect.
 */
public abstract class SyntaxRules
{
  /**
   * Holds a <code>SyntaxRules</code> instance containing default values (documented
   * in the methods of this class).
   */
  public final static SyntaxRules DEFAULT = new DefaultSyntaxRules();

  /**
   * Gets the set of characters used as escape characters within this dialect.
   *
   * @return An array of special (escape) characters for this SQL dialect.
   *          Returns an array containing just a backslash by default.
   */
  public char[] getEscapeChars()
  {
    // A new array is built on every call, so a caller may change the returned array without
    // affecting later callers.
    return new char[]{'\\'};
  }

  /**
   * Gets the set of characters used as quotation characters within this dialect.
   *
   * @return An array of allowed quotation characters for this SQL dialect.
   * Returns an array containing just a backslash by default.
   */
  public char[] getQuoteChars()
  {
    // By default the quote set is the same single backslash as the escape set. Dialects with real
    // quote characters need to override this.
    return new char[]{'\\'};
  }

  /**
   * Gets the set of prefixes used within this dialect.
   *
   * @return A String array containing the string prefixes for this SQL dialect.
   * Returns <code>_latin1</code>, <code>_utf8</code> and <code>N</code> by default.
   */
  public String[] getPrefixes()
  {
    // A new array is returned on each call. Subclasses replace the whole set rather than adding to
    // it.
    return new String[]{"_latin1", "_utf8", "N"};
  }

  /**
   * Gets the suffixes of this dialect.
   *
   * @return A String array containing the suffixes of this SQL dialect.
   * Returns <code>?</code> and <code>@</code> by default.
   */
  public String[] getSuffixes()
  {
    return new String[]{"?", "@"};
  }

  /**
   * Gets the characters used as operators within this dialect.
   *
   * @return The string containing all the operators for this SQL dialect.
   * Returns <code>!&lt;=&gt;*,+-%/|&amp;</code> by default.
   */
  public String getSpecialChars()
  {
    // All operator characters are returned in a single string rather than an array.
    return "!<=>*,+-%/|&";
  }

  /**
   * Gets the dialect of the data source.
   *
   * @param settings The connection settings.
   * @return A {@code DataType} enum value representing the dialect of the data
   * source. Returns {@code DataType.UNKNOWN} by default.
   * @throws Exception If the dialect cannot be determined.
   */
  public DataType getDialect(ConnectionInfo settings) throws Exception
  {
    // The default ignores the settings and never throws, whatever the connection is.
    return DataType.UNKNOWN;
  }

  /**
   * Syntax rules using all default values, without any overrides.
   */
  final static class DefaultSyntaxRules extends SyntaxRules
  {
  }
}
