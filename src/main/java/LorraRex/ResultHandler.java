package LorraRex;

/**
 * How the rows of a statement are read: at most maxRows of them (0 for all).
 */
public class ResultHandler {
  /**
   * 0 means all rows; the value is kept as given.
   */
  final int maxRows;

  public ResultHandler(int maxRows) {
    this.maxRows = maxRows;
  }
}
