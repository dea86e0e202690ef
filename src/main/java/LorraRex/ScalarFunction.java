package LorraRex;

import java.util.Arrays;

/**
 * A function a value template applies as a formatter. evaluate takes the value followed by the
 * formatter's arguments; indexOf takes all the values of the attribute and the arguments. Each
 * falls back on the other, so a function overrides the one it needs.
 */
public interface ScalarFunction {
  /**
   * A function that overrides neither method makes the two call each other without end.
   */
  default String evaluate(String[] params) throws ProcessingException {
    // evaluate(["v","a","b"]) calls indexOf(["v"], ["a","b"]); no params give the value null and
    // no arguments.
    return indexOf(new String[]{params.length > 0 ? params[0] : null}, params.length > 0 ? Arrays.copyOfRange(params, 1, params.length) : params);
  }

  default String indexOf(String[] values, String[] args) throws ProcessingException {
    // Only the first value is passed on: indexOf(["x","y"], ["a"]) calls evaluate(["x","a"]).
    String[] params = new String[args.length + 1];
    params[0] = values.length > 0 ? values[0] : null;
    System.arraycopy(args, 0, params, 1, args.length);
    return evaluate(params);
  }
}
