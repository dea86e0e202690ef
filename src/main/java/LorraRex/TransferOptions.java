package LorraRex;

/**
 * How a transfer reports what it does: its logger, or null for none.
 */
public class TransferOptions {
  final DebugLog logger;

  public TransferOptions(DebugLog logger) {
    this.logger = logger;
  }
}
