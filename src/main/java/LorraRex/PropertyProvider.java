package LorraRex;

import java.util.Vector;

/**
 * A named set of values that scripts read and write as an item.
 */
public interface PropertyProvider {
  /**
   * ProviderItem treats a null or empty result as no value.
   */
  Vector getValues(String key);

  String setValue(String key, String value);

  String[] getKeys();

  String getName();
}
