/*
 * Computes the two-argument arctangent of two numeric strings and returns it as a string.
 */
package LorraRex;

public class Atan2Function extends BaseFunction implements ScalarFunction
{
  @Override
  public String evaluate(String[] args) throws ProcessingException
  {
    double second;
    if (args.length != 2)
    {
      throw ErrorFactory.create("ATN2", "Two parameters are required.", new Object[0]);
    }
    // The one-element array receives the parsed number and is reused for the second argument, so
    // the first is copied out before the second parse.
    double[] value = new double[1];
    if (NumberParser.parse(args[0], value) == false)
    {
      NumberParser.reportInvalid("ATN2", args[0]);
    }
    if (value[0] < 0)
    {
      NumberParser.reportNegative("ATN2", args[0]);
    }
    double first = value[0];
    if (NumberParser.parse(args[1], value) == false)
    {
      NumberParser.reportInvalid("ATN2", args[1]);
    }
    if (value[0] < 0)
    {
      NumberParser.reportNegative("ATN2", args[1]);
    }
    second = value[0];
    // The first argument is the y and the second the x of Math.atan2, e.g. 1 and 1 give about
    // 0.785.
    return "" + Math.atan2(first, second);
  }
}
