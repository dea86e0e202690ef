package LorraRex;

/**
 * What a control sends for and delivers to: the request id and chunk number of the data written,
 * how the data is flushed, and the reassembled chunks received.
 */
public interface ControlOwner extends DataSink {
  /**
   * This is the request id that written data is sent under.
   */
  String getCurrentId();

  int getCurrentChunk();

  /** How many seconds queued data may wait before it is flushed; 0 for no limit. */
  int getFlushExpiration();

  /** Whether queued data is flushed at the interval. */
  boolean getFlushEnabled();

  /** The flush interval; 0 sends data as it is written. */
  int getFlushInterval();
}
