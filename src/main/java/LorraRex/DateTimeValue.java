package LorraRex;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * A point in time with the UTC offset it was written with. Its kind says what it was parsed
 * from: 0 date and time, 1 a date only, 2 a time only.
 */
public class DateTimeValue implements Comparable<DateTimeValue> {
  /**
   * This is in milliseconds since the epoch in UTC; the offset changes only how the value is
   * written.
   */
  private long instant;
  private int offsetMinutes;
  private int kind;

  /** The value at the given milliseconds since 1970-01-01T00:00:00Z, in UTC. */
  public DateTimeValue(long instant) {
    // The offset is 0 and the kind 0 (date and time).
    this.instant = instant;
  }

  /** The date, as a date without a time. */
  public DateTimeValue(int year, int month, int day) {
    this(LocalDate.of(year, month, day).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
    // The kind is set after this(...), which leaves it at 0.
    this.kind = 1;
  }

  /**
   * Parses ISO dates and times: {@code 2024-01-31}, {@code 2024-01-31T10:20:30[.fff][Z|+hh:mm]}
   * (or a space instead of T) and {@code 10:20:30}. Without an offset the time is taken as UTC.
   */
  public static DateTimeValue parse(String text) throws ProcessingException {
    String s = text == null ? "" : text.trim();
    try {
      DateTimeValue value;
      // Ten characters or fewer without a colon is read as a date, such as 2024-01-31.
      if (s.length() <= 10 && s.indexOf(':') < 0) {
        value = new DateTimeValue(LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
        value.kind = 1;
      } else if (s.length() > 2 && s.charAt(2) == ':') {
        value = new DateTimeValue(LocalTime.parse(s).toNanoOfDay() / 1000000L);
        value.kind = 2;
      } else {
        // 2024-01-31 10:20:30 is read as 2024-01-31T10:20:30.
        s = s.replace(' ', 'T');
        if (s.endsWith("Z") || s.matches(".*T.*[+-]\\d\\d:?\\d\\d$")) {
          // java.time expects +hh:mm, so +0530 is rewritten as +05:30 first.
          OffsetDateTime odt = OffsetDateTime.parse(s.matches(".*[+-]\\d\\d\\d\\d$") ? s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2) : s);
          value = new DateTimeValue(odt.toInstant().toEpochMilli());
          // 2024-01-31T10:00+05:30 gives the instant 04:30Z and an offset of 330.
          value.offsetMinutes = odt.getOffset().getTotalSeconds() / 60;
        } else {
          // Without an offset the wall time is taken as UTC and the offset stays 0.
          value = new DateTimeValue(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli());
        }
      }
      return value;
    } catch (RuntimeException e) {
      throw new ProcessingException("datetime", "The value '" + text + "' is not a valid date or time.");
    }
  }

  /** Parses as parse(String) does; the flags are the caller's and change nothing here. */
  public static DateTimeValue parse(String text, boolean flag1, boolean flag2) throws ProcessingException {
    return parse(text);
  }

  /** The same point in time, written in UTC. */
  public DateTimeValue resolve() {
    // The offset is dropped while the instant and kind are kept, so 10:00+02:00 is written as
    // 08:00.
    DateTimeValue v = new DateTimeValue(instant);
    v.kind = kind;
    return v;
  }

  /** Moves the value by a number of days. */
  public void shift(int days) {
    // A day is a fixed 86400000 ms. The long literal keeps the product from overflowing int.
    instant += days * 86400000L;
  }

  public int getKind() {
    return kind;
  }

  public long getInstant() {
    return instant;
  }

  public int getOffset() {
    return offsetMinutes;
  }

  public void setOffset(int offsetMinutes) {
    this.offsetMinutes = offsetMinutes;
  }

  /**
   * Writes the value in its own offset. The pattern letters are those of date patterns: yyyy MM dd
   * HH hh mm ss tt, with fff for fractions of a second and zzz for the offset as +hh:mm; text in
   * single quotes is copied.
   */
  public String format(String pattern) {
    // Offset minutes become seconds, so 330 gives +05:30.
    OffsetDateTime t = Instant.ofEpochMilli(instant).atOffset(ZoneOffset.ofTotalSeconds(offsetMinutes * 60));
    return t.format(toFormatter(pattern));
  }

  /** The date as yyyy-MM-dd. */
  public String format() {
    // Only the date is written, without time or offset.
    return format("yyyy-MM-dd");
  }

  static DateTimeFormatter toFormatter(String pattern) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '\'') {
        // An unclosed quote runs to the end of the pattern and is copied with its quote marks.
        int end = pattern.indexOf('\'', i + 1);
        end = end < 0 ? pattern.length() - 1 : end;
        sb.append(pattern, i, end + 1);
        i = end;
        continue;
      }
      // The run is the count of the same letter in a row, so "yyyy" is one step.
      int run = 1;
      while (i + run < pattern.length() && pattern.charAt(i + run) == c) {
        run++;
      }
      String letters;
      switch (c) {
        // fff becomes SSS, which writes three fraction digits.
        case 'f': case 'F': letters = "S".repeat(run); break;
        // zzz becomes xxx and writes +05:30. z or zz become x and write +05, or +0530 when there
        // are minutes.
        case 'z': letters = run >= 3 ? "xxx" : "x"; break;
        // t and tt both give a, which writes AM or PM.
        case 't': letters = "a"; break;
        // Letters pass unchanged, so yyyy, MM, dd, HH, hh, mm and ss keep their meaning. Other
        // characters are quoted, with any quote doubled.
        default: letters = Character.isLetter(c) ? String.valueOf(c).repeat(run) : "'" + String.valueOf(c).repeat(run).replace("'", "''") + "'";
      }
      sb.append(letters);
      i += run - 1;
    }
    return DateTimeFormatter.ofPattern(sb.toString());
  }

  public int compareTo(DateTimeValue other) {
    // Values are ordered by instant only, so the same moment in two offsets compares equal.
    return Long.compare(instant, other.instant);
  }
}
