/*
 * Fetches a build's report and saves it under the name "build" plus the BuildId, with no file
 * extension.
 */
package LorraRex;

/**
 * Downloads the report of a build (BuildId).
 */
public class DownloadBuildReportProcedure extends FileTransferHandler implements ProcedureInterface {
  public String getName() {
    return "";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    transfer(request, "https://dev.azure.com", "{ProjectId}/_apis/build/builds/{BuildId}/report", "build" + request.getParameter("BuildId") + "report");
  }
}
