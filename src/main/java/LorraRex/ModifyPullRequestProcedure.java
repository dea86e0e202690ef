package LorraRex;

/**
 * Changes a pull request: its Title, Description or Status.
 */
public class ModifyPullRequestProcedure extends BaseProcedure implements ProcedureInterface {
  public String getName() {
    return "";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    // PATCH changes only the fields sent; the three ids pick the pull request.
    sendParameters(request, "PATCH", "{ProjectId}/_apis/git/repositories/{RepositoryId}/pullrequests/{PullRequestId}");
  }
}
