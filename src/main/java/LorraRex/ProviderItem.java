package LorraRex;

import java.util.Vector;

/**
 * An item of a script run whose values are those of a property provider, such as _connection:
 * they are read from it when asked for, and what is set is handed to it.
 */
public class ProviderItem extends BaseContext {
  private final PropertyProvider provider;

  public ProviderItem(PropertyProvider provider) {
    this.provider = provider;
    this.name = provider.getName();
  }

  @Override
  public String getValue(String name, boolean includeBuiltin) {
    Vector values = provider.getValues(name);
    // Only the first of several values is given; null or empty means unset.
    return values == null || values.isEmpty() ? null : (String) values.get(0);
  }

  @Override
  public void setValue(String name, String value) {
    // The string the provider returns is dropped.
    provider.setValue(name, value);
  }

  @Override
  public Vector getNames(String pattern, boolean includeBuiltin) {
    Vector<String> names = new Vector<String>();
    // includeBuiltin plays no part here; every provider key is tested against the pattern.
    for (String n : provider.getKeys()) {
      if (matches(pattern, n)) {
        names.add(n);
      }
    }
    return names;
  }
}
