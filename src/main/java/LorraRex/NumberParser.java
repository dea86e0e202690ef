package LorraRex;

/**
 * Number arguments of formatter functions.
 */
public class NumberParser {
  /** Reads the number into result[0]; false when the text is not a number. */
  public static boolean parse(String s, double[] result) {
    try {
      // Surrounding spaces are allowed; null text or an empty result array gives false.
      result[0] = Double.parseDouble(s.trim());
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Always throws, though declared void, so callers still need their own return or throw.
   */
  public static void reportInvalid(String function, String value) throws ProcessingException {
    throw ErrorFactory.create(function, "The value '{0}' is not a valid number.", new Object[]{value});
  }

  public static void reportNegative(String function, String value) throws ProcessingException {
    throw ErrorFactory.create(function, "The value '{0}' must not be negative.", new Object[]{value});
  }
}
