package LorraRex;

/**
 * Turns a value read from the source into the Java type its cache column takes.
 */
public interface ValueCaster {
  Object cast(Object value, TransferConfig config) throws Exception;
}
