package LorraRex;

/**
 * Downloads the logs of a release (ReleaseId) as a zip.
 */
public class DownloadReleaseLogsProcedure extends FileTransferHandler implements ProcedureInterface {
  public String getName() {
    return "";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    // Release logs are on the vsrm host, not dev.azure.com. ReleaseId 7 gives release7.zip.
    transfer(request, "https://vsrm.dev.azure.com", "{ProjectId}/_apis/release/releases/{ReleaseId}/logs", "release" + request.getParameter("ReleaseId") + ".zip");
  }
}
