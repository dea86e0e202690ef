package LorraRex;

/**
 * Base of the built-in formatter functions.
 */
public abstract class BaseFunction {
}
