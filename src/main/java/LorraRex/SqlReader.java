package LorraRex;

import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;

/**
 * Splits SQL text into tokens and reads them one at a time. Names may be quoted with [ ], " " or
 * back quotes, strings with ' ' (a doubled quote, or a doubled backslash, stands for itself, and the dialect's prefixes
 * such as N may come before them); parameters are ? and @name; comments are -- to the end of the
 * line and slash-star to star-slash.
 */
public class SqlReader {
  /**
   * Two-character operators are checked before single characters. None is a prefix of another, so
   * at most one matches.
   */
  private static final String[] OPERATORS = {"<=", ">=", "<>", "!=", "||"};
  private final String source;
  private final ArrayList<DataType> tokens = new ArrayList<DataType>();
  private int current;
  private SQLSyntaxErrorException scanError;

  public SqlReader(String source) {
    this(source, SyntaxRules.DEFAULT);
  }

  public SqlReader(String source, SyntaxRules rules) {
    this.source = source;
    try {
      // A scan error is kept, not thrown, so the constructor never fails. The error comes back on
      // the first peek or read.
      scan(rules);
    } catch (SQLSyntaxErrorException e) {
      scanError = e;
    }
  }

  private void scan(SyntaxRules rules) throws SQLSyntaxErrorException {
    int i = 0;
    int n = source.length();
    // Single-character operators are the dialect's special characters plus these five, which are
    // always allowed.
    String special = rules.getSpecialChars() + "(),.;";
    while (true) {
      while (i < n && Character.isWhitespace(source.charAt(i))) {
        i++;
      }
      if (source.startsWith("--", i)) {
        int end = source.indexOf('\n', i);
        // Stops at the newline, which the whitespace loop then skips.
        i = end < 0 ? n : end;
        continue;
      }
      if (source.startsWith("/*", i)) {
        int end = source.indexOf("*/", i + 2);
        if (end < 0) {
          throw error("The comment is not closed.", i);
        }
        i = end + 2;
        continue;
      }
      if (i >= n) {
        // A successful scan always ends with END, so peek has a token to return and read stops
        // there.
        tokens.add(new DataType(DataType.END, "", "", n));
        return;
      }
      int start = i;
      char c = source.charAt(i);
      String prefix = stringPrefix(rules, i);
      if (prefix != null) {
        i += prefix.length();
        // A prefixed string such as N'x' is scanned as a string, and its token text keeps the
        // prefix.
        c = '\'';
      }
      if (c == '\'' || c == '"' || c == '`' || c == '[') {
        char close = c == '[' ? ']' : c;
        StringBuilder value = new StringBuilder();
        i++;
        while (true) {
          if (i >= n) {
            throw error(c == '\'' ? "The string is not closed." : "The quoted name is not closed.", start);
          }
          char d = source.charAt(i++);
          // In strings, a doubled backslash stands for one backslash; elsewhere a backslash is an
          // ordinary character. A doubled closing character stands for itself: 'it''s' gives it's,
          // and [a]]b] gives a]b.
          if (c == '\'' && d == '\\' && i < n && source.charAt(i) == '\\') {
            i++;
          } else if (d == close) {
            if (i < n && source.charAt(i) == close) {
              i++;
            } else {
              break;
            }
          }
          value.append(d);
        }
        tokens.add(new DataType(c == '\'' ? DataType.STRING : DataType.QUOTED_IDENTIFIER, source.substring(start, i), value.toString(), start));
      } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(source.charAt(i + 1)))) {
        while (i < n && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.')) {
          i++;
        }
        // An exponent is taken only when digits follow: 1e5 is one number, but in 1e the e is left
        // for the next token.
        if (i < n && (source.charAt(i) == 'e' || source.charAt(i) == 'E')) {
          int j = i + 1;
          if (j < n && (source.charAt(j) == '+' || source.charAt(j) == '-')) {
            j++;
          }
          if (j < n && Character.isDigit(source.charAt(j))) {
            i = j;
            while (i < n && Character.isDigit(source.charAt(i))) {
              i++;
            }
          }
        }
        String text = source.substring(start, i);
        tokens.add(new DataType(DataType.NUMBER, text, text, start));
      } else if (c == '?' || (c == '@' && i + 1 < n && isNameChar(source.charAt(i + 1)))) {
        i++;
        while (c == '@' && i < n && isNameChar(source.charAt(i))) {
          i++;
        }
        String text = source.substring(start, i);
        tokens.add(new DataType(DataType.PARAMETER, text, text, start));
      } else if (isNameChar(c)) {
        // $ may appear inside a name but cannot start one.
        while (i < n && (isNameChar(source.charAt(i)) || source.charAt(i) == '$')) {
          i++;
        }
        String text = source.substring(start, i);
        tokens.add(new DataType(DataType.IDENTIFIER, text, text, start));
      } else {
        String op = null;
        for (String o : OPERATORS) {
          if (source.startsWith(o, i)) {
            op = o;
          }
        }
        if (op == null) {
          if (special.indexOf(c) < 0) {
            throw error("Unexpected character '" + c + "'.", i);
          }
          op = String.valueOf(c);
        }
        i += op.length();
        tokens.add(new DataType(DataType.OPERATOR, op, op, start));
      }
    }
  }

  private String stringPrefix(SyntaxRules rules, int i) {
    for (String p : rules.getPrefixes()) {
      if (source.regionMatches(true, i, p, 0, p.length()) && source.startsWith("'", i + p.length())
          && (i == 0 || !isNameChar(source.charAt(i - 1)))) {
        return p;
      }
    }
    return null;
  }

  private static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '#';
  }

  private SQLSyntaxErrorException error(String message, int position) {
    // Positions are shown 1-based, so the first character is position 1. Every syntax error here
    // carries SQLState 42000.
    return new SQLSyntaxErrorException(message + " (position " + (position + 1) + ")", "42000");
  }

  private void check() throws SQLSyntaxErrorException {
    if (scanError != null) {
      throw scanError;
    }
  }

  public boolean hasMore() {
    return scanError == null && tokens.get(current).kind != DataType.END;
  }

  /** The next token, left unread. */
  public DataType peek() throws Exception {
    check();
    return tokens.get(current);
  }

  /** Up to max tokens from the next one on, left unread. */
  public DataType[] peek(int max) throws Exception {
    check();
    // Near the end, fewer than max tokens come back, and END counts as one.
    int end = Math.min(tokens.size(), current + max);
    return tokens.subList(current, end).toArray(new DataType[0]);
  }

  /** Reads the next token. */
  public DataType read() throws Exception {
    check();
    DataType t = tokens.get(current);
    if (t.kind == DataType.END) {
      throw syntaxError("The statement ended prematurely.");
    }
    current++;
    return t;
  }

  /** The token read last, or null before the first. */
  public DataType readLast() {
    return current == 0 ? null : tokens.get(current - 1);
  }

  /** A syntax error at the next token, which the message is followed by. */
  public Exception syntaxError(String message) {
    if (scanError != null) {
      return scanError;
    }
    DataType t = tokens.get(current);
    return error(message + (t.kind == DataType.END ? " Near the end of the statement" : " Near '" + t.text + "'"), t.position);
  }

  /** Reads the next token if it is the given keyword or operator. */
  public void readIf(String optional) throws Exception {
    // Unlike read, this does not throw at END; it just leaves END unread.
    if (peek().matches(optional)) {
      current++;
    }
  }

  /** Reads the next token, which must be the given keyword or operator. */
  public void expect(String expected) throws Exception {
    if (!peek().matches(expected)) {
      throw syntaxError("Expected '" + expected + "'.");
    }
    current++;
  }

  /** How many tokens were read. */
  public int getCount() {
    return current;
  }

  /** How many tokens the text holds. */
  public int getTotalCount() {
    // Excludes the END token.
    return tokens.size() - 1;
  }

  /** Goes back (or forward) to the position that getCount gave. */
  public void setLimit(int position) {
    // Clamped so that current always stays on a token, at most on END. setLimit(99) on three
    // tokens plus END gives 3.
    current = Math.max(0, Math.min(position, tokens.size() - 1));
  }

  public DataType getMetadata() {
    return tokens.get(current);
  }

  /** The text of the token read last. */
  public String getLabel() {
    DataType t = readLast();
    return t == null ? null : t.text;
  }

  /** The value of the token read last. */
  public String getValue() {
    DataType t = readLast();
    return t == null ? null : t.value;
  }

  public void close() {
    tokens.clear();
    // After close only END is left, so the next read reports a premature end.
    tokens.add(new DataType(DataType.END, "", "", source.length()));
    current = 0;
  }

  /** The SQL literal of a value: NULL, a bare number, TRUE or FALSE, or a quoted text. */
  public static String toSql(CellValue value, SqlDialect dialect) {
    if (value == null || value.isNull()) {
      return "NULL";
    }
    String s = value.asString(null);
    switch (value.getValueType()) {
      case NUMBER:
        return s;
      case BOOLEAN:
        // A boolean held as 1 is also TRUE; any other text gives FALSE.
        return "true".equalsIgnoreCase(s) || "1".equals(s) ? "TRUE" : "FALSE";
      default:
        // Single quotes are doubled: it's becomes 'it''s'.
        return "'" + s.replace("'", "''") + "'";
    }
  }
}
