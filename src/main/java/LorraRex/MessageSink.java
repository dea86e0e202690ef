package LorraRex;

/**
 * The message sink used to report messages.
 */
public interface MessageSink {

  /**
   * Reports a numeric status code together with its reason text.
   */
  public void reportCode(int code, String reason);

  public void reportWithCount(String name, String value, int count);

  public void report(String name, String value);
}
