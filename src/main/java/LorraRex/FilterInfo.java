package LorraRex;

/**
 * How a column can be filtered by the REST request: with one exact value (Ultimate), with IN lists
 * of at most a number of values (RestrictedIn), or not at all.
 */
public class FilterInfo {
  public enum Level {
    Ultimate, RestrictedIn, None
  }

  public final Level level;
  public final int maxInListSize;

  /**
   * The size limit applies to RestrictedIn; the other levels give it no meaning.
   */
  public FilterInfo(Level level, int maxInListSize) {
    this.level = level;
    this.maxInListSize = maxInListSize;
  }
}
