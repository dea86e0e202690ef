package LorraRex;

import java.time.LocalTime;

/**
 * A time of day, in milliseconds since midnight.
 */
public class TimeValue {
  private final long millisOfDay;

  public TimeValue(long millisOfDay) {
    this.millisOfDay = millisOfDay;
  }

  /** Writes the time with the options' pattern, in the letters DateTimeValue.format takes. */
  public String format(FormatOptions options) {
    return LocalTime.ofNanoOfDay(millisOfDay * 1000000L).format(DateTimeValue.toFormatter(options.pattern));
  }

  @Override
  public String toString() {
    return LocalTime.ofNanoOfDay(millisOfDay * 1000000L).toString();
  }

  public static class FormatOptions {
    public String pattern;
  }
}
