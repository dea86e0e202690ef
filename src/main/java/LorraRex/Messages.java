package LorraRex;

import java.util.Locale;

/**
 * Makes the tags of log messages. Messages are in one language, so every locale has the same.
 */
public class Messages {
  /**
   * The one shared instance; forLocale returns it for every locale.
   */
  public static final Messages INSTANCE = new Messages();
  /** The code of a message that a feature of a database is turned off. */
  public static final Code disabledFeature = new Code("[{0}] DisabledFeature");

  /** The code of a message, made for what it is about. */
  public static class Code {
    private final String pattern;

    /**
     * Package-private, so codes are made only within this package.
     */
    Code(String pattern) {
      this.pattern = pattern;
    }

    public String format(String name) {
      return StringUtil.format(pattern, name);
    }
  }

  public Messages forLocale(Locale locale) {
    return this;
  }

  /** The tag of a label, such as [Temporary Table Mode]. */
  public TraceContext getMessage(String label) {
    return new TraceContext(label);
  }

  /** The tag of the messages of a connection, by its id. */
  public TraceContext lookup(Object id) {
    // An id of 7 gives the tag [7]; a null id gives [null].
    return new TraceContext("[" + id + "]");
  }
}
