/*
 * Tokenizes the text once in parse, then evaluates the token list by recursive descent, with the
 * cursor pos shared by every level and reset on each pass. Precedence goes from loosest to
 * tightest as or, and, not, one comparison, sum, product and unary, and each level calls the next
 * for its operands. parse runs a check pass that fails only on syntax, while evaluate runs a full
 * pass that also fails on operands of the wrong type.
 */
package LorraRex;

import java.util.ArrayList;

/**
 * A small expression of literal values: numbers, 'text' or "text", true and false; arithmetic
 * (+ - * / %, + joins text), comparisons (== = != &lt;&gt; &lt; &gt; &lt;= &gt;=, numeric when both sides
 * are numbers) and logic (&amp;&amp; || ! and their words and, or, not). A bare word stands for
 * its own text.
 */
public class Expression {
  private final ArrayList<String> tokens;
  private int pos;

  private Expression(ArrayList<String> tokens) {
    this.tokens = tokens;
  }

  /**
   * Splits the text into quoted strings (quotes kept, no escapes), words of letters, digits, '.'
   * and '_', and operators; error positions are 1-based.
   */
  public static Expression parse(String text, int flags) throws ExpressionException {
    ArrayList<String> tokens = new ArrayList<String>();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '\'' || c == '"') {
        int end = text.indexOf(c, i + 1);
        if (end < 0) {
          throw new ExpressionException("The text starting at " + (i + 1) + " is not closed.");
        }
        tokens.add(text.substring(i, end + 1));
        i = end + 1;
      } else if (Character.isLetterOrDigit(c) || c == '.' || c == '_') {
        int start = i;
        while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.' || text.charAt(i) == '_')) {
          i++;
        }
        tokens.add(text.substring(start, i));
      } else {
        // A two-character operator wins over its first character, so '<=' is one token; a lone '&'
        // or '|' fails, so 'a & b' is rejected at 3.
        String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
        String op = two.matches("==|!=|<>|<=|>=|&&|\\|\\|") ? two : String.valueOf(c);
        if (!op.equals(two) && "+-*/%<>=!()".indexOf(c) < 0) {
          throw new ExpressionException("Unexpected character '" + c + "' at " + (i + 1) + ".");
        }
        tokens.add(op);
        i += op.length();
      }
    }
    Expression e = new Expression(tokens);
    e.evaluateAll(false);
    return e;
  }

  public String evaluate(Object context) throws ExpressionException {
    Object v = evaluateAll(true);
    if (v instanceof Double) {
      double d = (Double) v;
      // Whole doubles print without a fraction, so 6/2 shows 3 and 7/2 shows 3.5; 1/0 is infinite
      // and shows as Infinity.
      return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
    return String.valueOf(v);
  }

  /** Reads the whole expression; with run false it only checks the syntax. */
  private Object evaluateAll(boolean run) throws ExpressionException {
    // parse has already run one pass over these tokens, so the cursor must restart at zero.
    pos = 0;
    if (tokens.isEmpty()) {
      throw new ExpressionException("The expression is empty.");
    }
    Object v = or(run);
    // Leftover tokens mean the grammar stopped early; '1 < 2 < 3' stops at the second '<', since a
    // level takes only one comparison.
    if (pos < tokens.size()) {
      throw new ExpressionException("Unexpected '" + tokens.get(pos) + "'.");
    }
    return v;
  }

  private boolean next(String... ops) {
    if (pos < tokens.size()) {
      for (String op : ops) {
        if (tokens.get(pos).equalsIgnoreCase(op)) {
          pos++;
          return true;
        }
      }
    }
    return false;
  }

  private Object or(boolean run) throws ExpressionException {
    Object v = and(run);
    while (next("||", "or")) {
      Object r = and(run);
      // Both sides are always evaluated, with no short-circuit.
      v = truth(v) || truth(r);
    }
    return v;
  }

  private Object and(boolean run) throws ExpressionException {
    Object v = not(run);
    while (next("&&", "and")) {
      Object r = not(run);
      v = truth(v) && truth(r);
    }
    return v;
  }

  private Object not(boolean run) throws ExpressionException {
    // not binds looser than a comparison, so '!a == b' means !(a == b).
    if (next("!", "not")) {
      return !truth(not(run));
    }
    return compare(run);
  }

  private Object compare(boolean run) throws ExpressionException {
    Object v = sum(run);
    int at = pos;
    if (next("==", "=", "!=", "<>", "<=", ">=", "<", ">")) {
      String op = tokens.get(at);
      Object r = sum(run);
      int c;
      Double a = number(v);
      Double b = number(r);
      // Numbers are compared only when both sides parse as numbers, quoted ones included, so '10'
      // > '9' holds; otherwise the string forms are compared, as in 'abc' < 'abd'.
      c = a != null && b != null ? Double.compare(a, b) : String.valueOf(v).compareTo(String.valueOf(r));
      switch (op) {
        case "==": case "=": return c == 0;
        case "!=": case "<>": return c != 0;
        case "<=": return c <= 0;
        case ">=": return c >= 0;
        case "<": return c < 0;
        default: return c > 0;
      }
    }
    return v;
  }

  private Object sum(boolean run) throws ExpressionException {
    Object v = product(run);
    while (pos < tokens.size() && (tokens.get(pos).equals("+") || tokens.get(pos).equals("-"))) {
      String op = tokens.get(pos++);
      Object r = product(run);
      Double a = number(v);
      Double b = number(r);
      // With either side not a number, '+' joins the string forms, so 'a' + 1 gives a1.0 and 1 +
      // 'a' gives 1.0a.
      if (a != null && b != null) {
        v = op.equals("+") ? a + b : a - b;
      } else if (op.equals("+")) {
        v = String.valueOf(v) + r;
      } else if (run) {
        throw new ExpressionException("Cannot subtract '" + r + "' from '" + v + "'.");
      }
    }
    return v;
  }

  private Object product(boolean run) throws ExpressionException {
    Object v = unary(run);
    while (pos < tokens.size() && "*/%".contains(tokens.get(pos)) && tokens.get(pos).length() == 1) {
      String op = tokens.get(pos++);
      Object r = unary(run);
      Double a = number(v);
      Double b = number(r);
      if (a == null || b == null) {
        if (run) {
          throw new ExpressionException("'" + op + "' needs numbers, not '" + v + "' and '" + r + "'.");
        }
        // In the check pass a non-number operand is tolerated and v keeps its left value.
        continue;
      }
      // Division follows double rules: 5/0 gives Infinity and 0/0 gives NaN, with no error.
      v = op.equals("*") ? a * b : op.equals("/") ? a / b : a % b;
    }
    return v;
  }

  private Object unary(boolean run) throws ExpressionException {
    if (next("-")) {
      Double d = number(unary(run));
      if (d == null && run) {
        throw new ExpressionException("'-' needs a number.");
      }
      return d == null ? 0.0 : -d;
    }
    if (next("(")) {
      Object v = or(run);
      if (!next(")")) {
        throw new ExpressionException("Expected ')'.");
      }
      return v;
    }
    if (pos >= tokens.size()) {
      throw new ExpressionException("The expression ended prematurely.");
    }
    String t = tokens.get(pos++);
    // An operator where a value is expected is rejected, as in '1 + * 2'.
    if (t.length() == 1 && "+-*/%<>=!()&|".contains(t) || t.matches("==|!=|<>|<=|>=|&&|\\|\\|")) {
      throw new ExpressionException("Unexpected '" + t + "'.");
    }
    if (t.startsWith("'") || t.startsWith("\"")) {
      return t.substring(1, t.length() - 1);
    }
    if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
      return Boolean.valueOf(t);
    }
    Double d = number(t);
    return d != null ? (Object) d : t;
  }

  private static Double number(Object v) {
    if (v instanceof Double) {
      return (Double) v;
    }
    if (v instanceof String && ((String) v).matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
      return Double.valueOf((String) v);
    }
    return null;
  }

  private static boolean truth(Object v) {
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    if (v instanceof Double) {
      return (Double) v != 0;
    }
    String s = String.valueOf(v);
    // Text is false only when empty, 'false' in any case, or exactly '0', so a quoted '0.0' counts
    // as true.
    return !s.isEmpty() && !s.equalsIgnoreCase("false") && !s.equals("0");
  }
}
