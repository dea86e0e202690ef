package LorraRex;

/**
 * Runs a statement on a built-in REST table.
 */
public class QueryHandler extends BaseProcedure implements ProcedureInterface {
  public String getName() {
    return "Query";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    initialize(request);
    try {
      execute();
    } finally {
      releaseResources();
    }
  }
}
