package LorraRex;

import java.util.Locale;

/**
 * Makes the tags of log messages. Messages are in one language, so every locale has the same.
 */
public class Messages {
  public static final Messages INSTANCE = new Messages();

  public Messages forLocale(Locale locale) {
    return this;
  }

  /** The tag of a label, such as [Temporary Table Mode]. */
  public TraceContext getMessage(String label) {
    return new TraceContext(label);
  }

  /** The tag of the messages of a connection, by its id. */
  public TraceContext lookup(Object id) {
    return new TraceContext("[" + id + "]");
  }
}
