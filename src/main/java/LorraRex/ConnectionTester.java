package LorraRex;

/**
 * Tests a connection: reads one project of the organization, where the Projects table is read.
 * A refused sign-in or an unreachable service is the error of that request.
 */
public class ConnectionTester extends BaseProcedure implements ProcedureInterface {
  public String getName() {
    return "TestConnection";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    initialize(request);
    tableMeta = MetadataHelper.getTableMeta(connection, null, "Information", "Projects", true, false);
    // $top=1 asks for at most one project; the request only has to succeed.
    httpRequest.setUrl(baseAddress() + "_apis/projects?$top=1&api-version=" + getApiVersion());
    // The project rows are read from the value array of the JSON response.
    httpRequest.setResultPath("/json/value");
    executeRequest(responseParser, settings, httpRequest);
  }
}
