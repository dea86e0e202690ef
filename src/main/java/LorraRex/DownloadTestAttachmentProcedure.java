package LorraRex;

/**
 * Downloads an attachment (AttachmentId) of a test run (RunId), or of one of its results (ResultId).
 */
public class DownloadTestAttachmentProcedure extends FileTransferHandler implements ProcedureInterface {
  public String getName() {
    return "";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    // With a ResultId the path goes through Results/{ResultId} to that result's attachment;
    // without one it is the run's. The file name has no extension.
    transfer(request, "https://dev.azure.com", "{ProjectId}/_apis/test/Runs/{RunId}" + (StringUtil.isNullOrEmpty(request.getParameter("ResultId")) ? "" : "/Results/{ResultId}")
        + "/attachments/{AttachmentId}", "attachment" + request.getParameter("AttachmentId"));
  }
}
