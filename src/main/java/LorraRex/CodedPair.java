package LorraRex;

/**
 * Provides a key/value pair with coding 5.
 * 
 * @see KeyValuePair
 */
public class CodedPair extends KeyValuePair {
  public CodedPair(Object key, Object value) {
    super(key, value);
    // This runs after the superclass constructor, so coding 5 replaces whatever coding it set.
    setCoding(5);
  }
}
