package LorraRex;

/**
 * Downloads (Action Download), uploads (Upload) or deletes (Delete) the attachment FileName of a pull request.
 */
public class PullRequestAttachmentOpsProcedure extends FileTransferHandler implements ProcedureInterface {
  public String getName() {
    return "";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    String action = request.getParameter("Action");
    // Any action other than Upload or Delete, none included, is a download (mode 0); names ignore
    // case.
    mode = StringUtil.equalsIgnoreCase(action, "Upload") ? 1 : StringUtil.equalsIgnoreCase(action, "Delete") ? 2 : 0;
    // Only an upload sets the body type; other modes keep the inherited value.
    contentType = mode == 1 ? "application/octet-stream" : contentType;
    transfer(request, "https://dev.azure.com", "{ProjectId}/_apis/git/repositories/{RepositoryId}/pullRequests/{PullRequestId}/attachments/{FileName}", null);
  }
}
