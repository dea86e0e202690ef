package LorraRex;

import java.io.File;
import java.net.URI;

/**
 * Text helpers shared by the driver and the engine. Every helper accepts null where a caller may
 * pass it.
 */
public class StringUtil {
  public static String getSystemProperty(String key, String defaultValue) {
    try {
      return System.getProperty(key, defaultValue);
    } catch (SecurityException e) {
      return defaultValue;
    }
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static String defaultIfEmpty(String value, String defaultValue) {
    return isNullOrEmpty(value) ? defaultValue : value;
  }

  /** Whether the array holds the value exactly. */
  public static boolean contains(String[] array, String value) {
    if (array == null) {
      return false;
    }
    for (String s : array) {
      if (s == null ? value == null : s.equals(value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fills {0}, {1}... with the arguments' text; other braces, quotes and dollar signs are kept as
   * written.
   */
  public static String format(String pattern, Object... args) {
    if (pattern == null || args == null) {
      return pattern;
    }
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < pattern.length()) {
      char c = pattern.charAt(i);
      int close = c == '{' ? pattern.indexOf('}', i) : -1;
      if (close > i + 1 && pattern.substring(i + 1, close).chars().allMatch(Character::isDigit)) {
        int n = Integer.parseInt(pattern.substring(i + 1, close));
        if (n < args.length) {
          sb.append(args[n]);
          i = close + 1;
          continue;
        }
      }
      sb.append(c);
      i++;
    }
    return sb.toString();
  }

  /** Turns a file: URI into a local path; other text is returned unchanged. */
  public static String fileUriToPath(String uri) {
    if (uri == null || !uri.regionMatches(true, 0, "file:", 0, 5)) {
      return uri;
    }
    try {
      return new File(new URI(uri.replace(" ", "%20"))).getPath();
    } catch (Exception e) {
      String path = uri.substring(5);
      while (path.startsWith("//")) {
        path = path.substring(1);
      }
      return path;
    }
  }
}
