package LorraRex;

import java.util.regex.Pattern;

/**
 * A regular expression that a whole text must match.
 */
public class RegexPattern {
  private final Pattern pattern;

  public RegexPattern(String regex) {
    // An invalid expression throws PatternSyntaxException here, not when matching.
    this.pattern = Pattern.compile(regex);
  }

  public boolean matches(String text) {
    // Null never matches. The whole text must match, so "ab" does not match the expression "a".
    return text != null && pattern.matcher(text).matches();
  }
}
