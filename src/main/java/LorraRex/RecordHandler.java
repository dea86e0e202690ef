package LorraRex;

/**
 * Receives each row a procedure pushes, with the request it was pushed on.
 */
public interface RecordHandler {
  /**
   * Called once for each pushed row, with the request that carries it.
   */
  void onRecord(ProcedureRequest request) throws ProcessingException;
}
