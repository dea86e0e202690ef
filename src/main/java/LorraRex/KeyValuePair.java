package LorraRex;

/**
 * A key with its value, and how the value is coded.
 */
public class KeyValuePair extends BaseEntity {
  private final Object key;
  private final Object value;
  /**
   * Stays 0 until setCoding is called; key and value never change.
   */
  private int coding;

  public KeyValuePair(Object key, Object value) {
    this.key = key;
    this.value = value;
  }

  public void setCoding(int coding) {
    this.coding = coding;
  }
}
