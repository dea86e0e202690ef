package LorraRex;

/**
 * A receiver of log output.
 */
public interface BaseSink {
  /**
   * Each call passes one message and the arguments that go with it.
   */
  void log(String message, Object[] arguments);
}
