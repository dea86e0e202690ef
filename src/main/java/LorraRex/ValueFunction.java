package LorraRex;

/**
 * A formatter that changes a value with the given arguments.
 */
public interface ValueFunction {
  String apply(String value, String[] args) throws ProcessingException;
}
