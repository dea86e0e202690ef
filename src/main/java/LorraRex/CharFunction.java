package LorraRex;

/**
 * Provides a Function to return the character associated with an ASCII value.
 */
public class CharFunction extends BaseFunction implements ScalarFunction {
  /**
   * Evaluates the CHAR function.
   *
   * @param params Given parameters
   * @return The character associated with the value, or null if it is not an integer from 0 to 255.
   * @throws ProcessingException CHAR was not passed exactly one parameter.
   */
  @Override
  public String evaluate(String[] params) throws ProcessingException {
    if (params.length != 1) {
      throw new ProcessingException(
          "CHAR", ErrorFactory.getMessage(
              "You must set one parameter."));
    } else {
      if (params[0] == null) {
        // A null argument returns the NUL character, not null.
        return "\0";
      } else {
        int i = -1;
        // Input that is not an integer leaves i at -1, so the function returns null rather than
        // throwing.
        try {
          i = Integer.parseInt(params[0]);
        } catch (Exception ex) {
        }

        if (i < 0 || i > 255) {
          return null;
        } else {
          // For example, 65 gives "A". Values above 127 map to Latin-1 code points.
          char c = (char) i;
          return c + "";
        }
      }
    }
  }
}
