package LorraRex;

/**
 * Frame unit of a window function.
 */
public enum FrameUnit {
  /**
   * ROWS counts physical rows, while RANGE groups rows by their ordering values.
   */
  ROWS, RANGE
}
