package LorraRex;

/**
 * The patterns a date-time value is written with: one for date and time, one for dates only and
 * one for times only (either may be null, and the full pattern is used instead).
 */
public class DateTimeFormats {
  public final String pattern;
  public final String datePattern;
  public final String timePattern;
  public final Object culture;

  /**
   * The patterns are kept as given; nothing is checked.
   */
  public DateTimeFormats(String pattern, String datePattern, String timePattern, Object culture) {
    this.pattern = pattern;
    this.datePattern = datePattern;
    this.timePattern = timePattern;
    this.culture = culture;
  }
}
