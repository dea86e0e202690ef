package LorraRex;

/**
 * An interface used to notify listeners with an index.
 */
public interface IndexListener {

  /**
   * Called with an index.
   *
   * @param index the index.
   */
  void onIndex(int index);
}
