package LorraRex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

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
    // A null pattern or null arguments return the pattern untouched.
    if (pattern == null || args == null) {
      return pattern;
    }
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < pattern.length()) {
      char c = pattern.charAt(i);
      int close = c == '{' ? pattern.indexOf('}', i) : -1;
      // Only braces holding nothing but digits are placeholders, so {} and {a} are copied as
      // written. Digits too large for an int throw NumberFormatException.
      if (close > i + 1 && pattern.substring(i + 1, close).chars().allMatch(Character::isDigit)) {
        int n = Integer.parseInt(pattern.substring(i + 1, close));
        // An index past the arguments keeps the text: format("{2}", x) gives "{2}".
        if (n < args.length) {
          // A null argument is written as "null".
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
    // The check ignores case, so FILE:/x is handled too.
    if (uri == null || !uri.regionMatches(true, 0, "file:", 0, 5)) {
      return uri;
    }
    try {
      // Spaces are encoded first because URI rejects a raw space.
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
    // A null locale parses as US, e.g. "1,234.5" is 1234.5.
    NumberFormat format = NumberFormat.getInstance(locale == null ? Locale.US : locale);
    if (format instanceof DecimalFormat) {
      ((DecimalFormat) format).setParseBigDecimal(true);
    }
    ParsePosition pos = new ParsePosition(0);
    String text = s.trim();
    Number n = format.parse(text, pos);
    // The whole trimmed text must be used, so "12abc" fails rather than giving 12.
    if (n == null || pos.getIndex() != text.length()) {
      throw new FormatException("number", "The value '" + s + "' is not a valid number.");
    }
    return n;
  }

  public static int parseInt(String s, int defaultValue, Locale locale) throws FormatException {
    // Whole-number parsers truncate: "2.9" gives 2, and out-of-range values wrap as intValue does.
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
    // Going through the text turns any Number type into a BigDecimal.
    return isNullOrEmpty(s) ? defaultValue : new BigDecimal(parseNumber(s, locale).toString());
  }

  /** Reads true/false, yes/no, on/off or 1/0; null or empty text gives the default. */
  public static boolean parseBoolean(String s, boolean defaultValue) throws FormatException {
    if (isNullOrEmpty(s)) {
      return defaultValue;
    }
    // Matched after trimming and in any case, so " Yes " is true.
    switch (s.trim().toLowerCase()) {
      case "true": case "yes": case "on": case "1":
        return true;
      case "false": case "no": case "off": case "0":
        return false;
      default:
        throw new FormatException("boolean", "The value '" + s + "' is not a valid boolean.");
    }
  }

  public static BigDecimal parseDecimal(String s, BigDecimal defaultValue) throws FormatException {
    return parseDecimal(s, defaultValue, Locale.US);
  }

  public static String formatDecimal(BigDecimal value) {
    // Plain notation: 1E+3 is written as 1000.
    return value.toPlainString();
  }

  /** The number in the text, or the default when there is none or it is not a whole number. */
  public static int toInt(String s, int defaultValue) {
    try {
      // Null text, a fraction or a value beyond int all give the default.
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public static String intToText(int value) {
    return String.valueOf(value);
  }

  /** The name a function goes by in messages: its class name without "Function", in upper case. */
  public static String nameOf(Object function) {
    // CountFunction gives COUNT.
    return function.getClass().getSimpleName().replace("Function", "").toUpperCase();
  }

  public static String convert(String s) {
    return s;
  }

  public static String toLowerCase(String s) {
    return s == null ? null : s.toLowerCase();
  }

  /** The text trimmed, or "" for null. */
  public static String normalize(String s) {
    return s == null ? "" : s.trim();
  }

  public static byte[] toBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static String bytesToString(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static byte[] readAllBytes(InputStream in) throws ProcessingException {
    try {
      // IO errors become a ProcessingException carrying the error's message.
      return in.readAllBytes();
    } catch (IOException e) {
      throw new ProcessingException("read", describe(e));
    }
  }

  /** The message of an error, or its type when it has none. */
  public static String describe(Throwable t) {
    return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
  }

  public static String htmlEncode(String s) {
    if (s == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Puts the escape character before each of the characters (and before itself). */
  public static String escape(String s, char[] chars, char escape) {
    if (s == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      // The escape character is escaped too: with ! as escape and chars %, "5%!" gives "5!%!!".
      if (c == escape || new String(chars).indexOf(c) >= 0) {
        sb.append(escape);
      }
      sb.append(c);
    }
    return sb.toString();
  }

  public static boolean hasFlag(String flag, OutputSettings settings) {
    // Only the flag is lower-cased, so options match only when they are stored in lower case.
    return settings.options.contains(flag.toLowerCase());
  }

  /** The prefix and name of an output field {@code prefix:name}; null for internal (_) fields. */
  public static FieldInfo parseField(String field) {
    // Splits at the first colon only: "a:b" gives a and b, "a:b:c" gives a and b:c, and "b" gives
    // a null prefix and b.
    if (isNullOrEmpty(field) || field.startsWith("_")) {
      return null;
    }
    int colon = field.indexOf(':');
    return new FieldInfo(colon < 0 ? null : field.substring(0, colon), colon < 0 ? field : field.substring(colon + 1));
  }

  /** Copies the values of each key of one row to the other; with overwrite false, only missing keys. */
  public static void copyValues(ResultRow source, ResultRow target, boolean overwrite) throws ProcessingException {
    for (String key : source.getKeys()) {
      // Without overwrite, a key counts as missing only when it has no values.
      if (overwrite || target.getCount(key) == 0) {
        // Each target gets its own Vector, so later changes to it leave the source's values alone.
        target.setValues(key, new Vector<String>(Arrays.asList(source.getValues(key))));
      }
    }
  }

  /** Splits at each occurrence of the separator, taken literally; null gives no parts. */
  public static String[] split(String s, String separator) {
    if (s == null) {
      return new String[0];
    }
    // Pattern.quote keeps regex characters literal, and -1 keeps trailing empty parts: "a,," gives
    // a and two empty parts.
    return s.split(Pattern.quote(separator), -1);
  }

  /** Reads true or false (also yes/no, on/off, 1/0); anything else gives the default. */
  public static boolean toBoolean(String s, boolean defaultValue) {
    try {
      return parseBoolean(s, defaultValue);
    } catch (FormatException e) {
      return defaultValue;
    }
  }

  public static boolean isEqual(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /** Whether the rest of a from aOffset is the rest of b from bOffset. */
  public static boolean regionEquals(String a, int aOffset, String b, int bOffset) {
    // The lengths must match first, so a prefix of b is not equal.
    return a.length() - aOffset == b.length() - bOffset && a.regionMatches(aOffset, b, bOffset, a.length() - aOffset);
  }

  /** A hex digest (SHA-256) of the text. */
  public static String hash(String s) {
    try {
      // Every Java platform must provide SHA-256, so this is not expected to be thrown.
      return ByteUtil.bytesToHex(MessageDigest.getInstance("SHA-256").digest(toBytes(s)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A new unique id: 32 hex digits. */
  public static String newId() {
    // Removing the dashes turns 36 characters into 32.
    return UUID.randomUUID().toString().replace("-", "");
  }

  /** The pattern filled from the arguments; messages are in one language, so localize changes nothing. */
  public static String format(String pattern, boolean localize, Object[] args) {
    return format(pattern, args);
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** The text of a file (UTF-8). */
  public static String readFile(String path) throws ProcessingException {
    return bytesToString(FileStore.read(null, path, 2));
  }

  /** The content of the file a value names, one character per byte (ISO-8859-1), as toBase64 takes it. */
  public static String resolveField(ProcedureRequest request, String path) throws ProcessingException {
    // ISO-8859-1 maps each byte to one char, so toBase64(String) gets the same bytes back.
    return new String(FileStore.read(request, path, 2), StandardCharsets.ISO_8859_1);
  }

  public static String asString(Object value) {
    return value == null ? null : value.toString();
  }

  public static String toBase64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  /** Base64 of the text's characters taken as bytes (ISO-8859-1), so resolveField's bytes stay intact. */
  public static String toBase64(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
  }

  /** A number of the text, or null when there is none. */
  public static Long parseNumber(String s) {
    try {
      // Whole numbers only; "1.5" or out-of-range text gives null.
      return s == null ? null : Long.valueOf(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** The text without the quotes around it ("a" or 'a'), when unquote is true. */
  public static String unquote(String s, boolean unquote) {
    // Only a matching quote at both ends comes off: "'a" stays as it is, and so does a lone quote.
    return unquote && s != null && s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(s.length() - 1) == s.charAt(0)
        ? s.substring(1, s.length() - 1) : s;
  }

  public static boolean startsWith(String s, String prefix) {
    return startsWith(s, prefix, false);
  }

  public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
    // Null text or a null prefix gives false, never an exception.
    return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
  }

  public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
    return s != null && suffix != null && s.length() >= suffix.length()
        && s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
  }

  public static boolean contains(String[] array, String value, boolean ignoreCase) {
    // A null array throws here, while the two-argument contains returns false.
    for (String s : array) {
      if (ignoreCase ? equalsIgnoreCase(s, value) : isEqual(s, value)) {
        return true;
      }
    }
    return false;
  }

  public static String replace(String s, String from, String to) {
    return s == null ? null : s.replace(from, to);
  }

  public static String urlEncode(String s) {
    // Uses form encoding, so a space becomes +.
    return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** A column name as a JSON field name: in lower case, without spaces. */
  public static String normalizeName(String name) {
    // Only spaces are removed: "Order Date" becomes orderdate.
    return name == null ? null : name.replace(" ", "").toLowerCase();
  }

  /** The keys of the table in ascending order. */
  public static Enumeration sortedKeys(Hashtable table) {
    ArrayList<String> keys = new ArrayList<String>();
    // Keys are sorted as text, so "10" comes before "9".
    for (Object k : table.keySet()) {
      keys.add(k.toString());
    }
    Collections.sort(keys);
    return Collections.enumeration(keys);
  }
}
