package LorraRex;

import java.util.HashSet;

/**
 * The tag prefixes that mark script elements.
 */
public class PrefixRegistry {
  /**
   * Matching is case-sensitive; adding a prefix twice keeps one entry.
   */
  private final HashSet<String> prefixes = new HashSet<String>();

  public void addPrefix(String prefix) {
    prefixes.add(prefix);
  }

  public boolean contains(String prefix) {
    return prefixes.contains(prefix);
  }
}
