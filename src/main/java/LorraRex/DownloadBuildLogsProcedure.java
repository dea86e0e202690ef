package LorraRex;

/**
 * Downloads the logs of a build (BuildId) as a zip.
 */
public class DownloadBuildLogsProcedure extends FileTransferHandler implements ProcedureInterface {
  public String getName() {
    return "";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    // For BuildId 42 the file is named build42.zip.
    transfer(request, "https://dev.azure.com", "{ProjectId}/_apis/build/builds/{BuildId}/logs?$format=zip", "build" + request.getParameter("BuildId") + ".zip");
  }
}
