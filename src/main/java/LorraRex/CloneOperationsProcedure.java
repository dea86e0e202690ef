package LorraRex;

/**
 * Clones a test plan (SourcePlanId) as a new plan (DestinationName).
 */
public class CloneOperationsProcedure extends BaseProcedure implements ProcedureInterface {
  public String getName() {
    return "";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    // Each row becomes one POST to the CloneOperation address under {ProjectId}.
    sendParameters(request, "POST", "{ProjectId}/_apis/testplan/Plans/CloneOperation");
  }
}
