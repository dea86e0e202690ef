package LorraRex;

import java.math.BigDecimal;

/**
 * Converts values to the Java number types: numbers are narrowed or widened, text is parsed, a
 * boolean is 1 or 0 and null gives the default.
 */
public class ValueConverter {
  private static BigDecimal toNumber(Object value) throws ProcessingException {
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    if (value instanceof Number) {
      return new BigDecimal(value.toString());
    }
    if (value instanceof Boolean) {
      return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
    }
    try {
      return new BigDecimal(value.toString().trim());
    } catch (NumberFormatException e) {
      throw new FormatException("number", "The value '" + value + "' cannot be converted to a number.");
    }
  }

  public byte toByte(Object value, byte defaultValue) throws ProcessingException {
    return value == null ? defaultValue : toNumber(value).byteValue();
  }

  public short toShort(Object value, short defaultValue) throws ProcessingException {
    return value == null ? defaultValue : toNumber(value).shortValue();
  }

  public int toInt(Object value, int defaultValue) throws ProcessingException {
    return value == null ? defaultValue : toNumber(value).intValue();
  }

  public long toLong(Object value, long defaultValue) throws ProcessingException {
    return value == null ? defaultValue : toNumber(value).longValue();
  }

  public float toFloat(Object value, float defaultValue) throws ProcessingException {
    return value == null ? defaultValue : toNumber(value).floatValue();
  }

  public double toDouble(Object value, double defaultValue) throws ProcessingException {
    return value == null ? defaultValue : toNumber(value).doubleValue();
  }

  public BigDecimal toBigDecimal(Object value, BigDecimal defaultValue) throws ProcessingException {
    return value == null ? defaultValue : toNumber(value);
  }
}
