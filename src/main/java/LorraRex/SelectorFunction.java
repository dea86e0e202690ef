package LorraRex;

import java.util.Arrays;

/**
 * A formatter function whose first parameter (the value) selects what it gives.
 */
public abstract class SelectorFunction implements ScalarFunction {
  public abstract String evaluate(String selector, String[] params) throws ProcessingException;

  public String evaluate(String[] params) throws ProcessingException {
    // The first parameter is the selector and the rest are the params; with none, the selector is
    // null and the empty array is passed on.
    return evaluate(params.length > 0 ? params[0] : null, params.length > 0 ? Arrays.copyOfRange(params, 1, params.length) : params);
  }
}
