package LorraRex;

/**
 * Ranks an item; a negative rank leaves it out.
 */
public interface RankFunction<T> {
  /**
   * A rank of zero keeps the item, since only a negative rank leaves it out.
   */
  int rank(T item);
}
