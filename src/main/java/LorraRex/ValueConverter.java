package LorraRex;

import java.math.BigDecimal;

/**
 * Converts values to the Java number types: numbers are narrowed or widened, text is parsed, a
 * boolean is 1 or 0; null, or text that is not a number, gives the default.
 */
public class ValueConverter {
  private static BigDecimal toNumber(Object value) {
    if (value == null || value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    if (value instanceof Boolean) {
      return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
    }
    try {
      return new BigDecimal(value.toString().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public byte toByte(Object value, byte defaultValue) {
    BigDecimal n = toNumber(value);
    return n == null ? defaultValue : n.byteValue();
  }

  public short toShort(Object value, short defaultValue) {
    BigDecimal n = toNumber(value);
    return n == null ? defaultValue : n.shortValue();
  }

  public int toInt(Object value, int defaultValue) {
    BigDecimal n = toNumber(value);
    return n == null ? defaultValue : n.intValue();
  }

  public long toLong(Object value, long defaultValue) {
    BigDecimal n = toNumber(value);
    return n == null ? defaultValue : n.longValue();
  }

  public float toFloat(Object value, float defaultValue) {
    BigDecimal n = toNumber(value);
    return n == null ? defaultValue : n.floatValue();
  }

  public double toDouble(Object value, double defaultValue) {
    BigDecimal n = toNumber(value);
    return n == null ? defaultValue : n.doubleValue();
  }

  public BigDecimal toBigDecimal(Object value, BigDecimal defaultValue) {
    BigDecimal n = toNumber(value);
    return n == null ? defaultValue : n;
  }
}
