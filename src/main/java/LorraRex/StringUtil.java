package LorraRex;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers shared by the driver and the engine. Every helper accepts null where a caller may
 * pass it.
 */
public class StringUtil {
  /** The decimal that conversions fall back to. */
  public static final BigDecimal DEFAULT_DECIMAL = BigDecimal.ZERO;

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

  public static String firstNonNull(String a, String b) {
    return a != null ? a : b;
  }

  public static String join(String separator, List<String> parts) {
    return String.join(separator, parts);
  }

  public static boolean contains(String s, String part, boolean ignoreCase) {
    if (s == null || part == null) {
      return false;
    }
    return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
  }

  private static Number parseNumber(String s, Locale locale) throws FormatException {
    NumberFormat format = NumberFormat.getInstance(locale == null ? Locale.US : locale);
    if (format instanceof java.text.DecimalFormat) {
      ((java.text.DecimalFormat) format).setParseBigDecimal(true);
    }
    ParsePosition pos = new ParsePosition(0);
    String text = s.trim();
    Number n = format.parse(text, pos);
    if (n == null || pos.getIndex() != text.length()) {
      throw new FormatException("number", "The value '" + s + "' is not a valid number.");
    }
    return n;
  }

  public static int parseInt(String s, int defaultValue, Locale locale) throws FormatException {
    return isNullOrEmpty(s) ? defaultValue : parseNumber(s, locale).intValue();
  }

  public static long parseLong(String s, long defaultValue, Locale locale) throws FormatException {
    return isNullOrEmpty(s) ? defaultValue : parseNumber(s, locale).longValue();
  }

  public static double parseDouble(String s, double defaultValue, Locale locale) throws FormatException {
    return isNullOrEmpty(s) ? defaultValue : parseNumber(s, locale).doubleValue();
  }

  public static float parseFloat(String s, float defaultValue, Locale locale) throws FormatException {
    return isNullOrEmpty(s) ? defaultValue : parseNumber(s, locale).floatValue();
  }

  public static BigDecimal parseDecimal(String s, BigDecimal defaultValue, Locale locale) throws FormatException {
    return isNullOrEmpty(s) ? defaultValue : new BigDecimal(parseNumber(s, locale).toString());
  }

  /** Reads true/false, yes/no, on/off or 1/0; null or empty text gives the default. */
  public static boolean parseBoolean(String s, boolean defaultValue) throws FormatException {
    if (isNullOrEmpty(s)) {
      return defaultValue;
    }
    switch (s.trim().toLowerCase()) {
      case "true": case "yes": case "on": case "1":
        return true;
      case "false": case "no": case "off": case "0":
        return false;
      default:
        throw new FormatException("boolean", "The value '" + s + "' is not a valid boolean.");
    }
  }
}
