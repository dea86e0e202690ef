package LorraRex;

/**
 * Provides a function to return the absolute value of input.
 */
public class AbsFunction extends BaseFunction implements ScalarFunction {
  /**
   * Evaluates ABS function.
   *
   * @param params Parameters passed to function.
   * @return Absolute value of parameter.
   * @throws ProcessingException If not exactly one parameter is passed or the parameter is not numeric.
   */
  @Override
  public String evaluate(String[] params) throws ProcessingException {
    // The argument count is checked before parsing, so a call with zero or two arguments fails
    // with a usage message.
    if (params.length != 1) {
      throw ErrorFactory.create("ABS",
          "You must set one parameter.", new Object[0]);
    } else {
      // The single-element array is used as an output parameter for the parsed value.
      double[] d = new double[1];
      if (!NumberParser.parse(params[0], d)) {
        NumberParser.reportInvalid("ABS", params[0]);
      }
      // The result is formatted from a double, so an input of "-3" yields "3.0".
      return Math.abs(d[0]) + "";
    }
  }
}
