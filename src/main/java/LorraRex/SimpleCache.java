package LorraRex;

import java.util.HashMap;

/**
 * A map that threads share.
 */
public class SimpleCache<K, V> {
  private final HashMap<K, V> map = new HashMap<K, V>();

  /** Puts the value of the key into found[0]; false when there is none. */
  public synchronized boolean tryGet(K key, V[] found) {
    // containsKey is tested rather than get, so a key mapped to null is still found; found needs
    // at least one slot.
    if (!map.containsKey(key)) {
      return false;
    }
    found[0] = map.get(key);
    return true;
  }

  public synchronized void put(K key, V value) {
    map.put(key, value);
  }
}
