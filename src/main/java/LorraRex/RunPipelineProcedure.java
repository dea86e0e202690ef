package LorraRex;

/**
 * Runs a pipeline: a new run of the pipeline on the branch RefName.
 */
public class RunPipelineProcedure extends BaseProcedure implements ProcedureInterface {
  public String getName() {
    return "";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    // A POST to the pipeline's runs path, whose braced names are ProjectId and PipelineId.
    sendParameters(request, "POST", "{ProjectId}/_apis/pipelines/{PipelineId}/runs");
  }
}
