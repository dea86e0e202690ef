package LorraRex;

import java.util.ArrayList;

/**
 * Receives rows a batch at a time.
 */
public interface BatchHandler {
  /**
   * Called once for each batch; a ProcessingException thrown here goes to the caller.
   */
  void onBatch(ArrayList<ResultRow> rows) throws ProcessingException;
}
