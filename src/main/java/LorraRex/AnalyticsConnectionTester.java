package LorraRex;

/**
 * Tests a connection to Analytics: reads the service root of the project the catalog names, the
 * address the Analytics views start at.
 */
public class AnalyticsConnectionTester extends RestOperation implements ProcedureInterface {
  public String getName() {
    return "TestConnection";
  }

  @Override
  public void createComponents() {
    connector = new AzureDevOpsConnector();
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    initialize(request);
    // A null table name lists the Analytics views; only the first one's address is used, and an
    // empty list fails at [0].
    String href = connection.findTables(StringUtil.defaultIfEmpty(request.getParameter("CatalogName"), connection.getCatalog()), "Analytics", null)[0]
        .getAttribute("other:TableHref");
    // Keeps up to the last slash: a/b/Items gives a/b/.
    httpRequest.setUrl(href.substring(0, href.lastIndexOf('/') + 1));
    httpRequest.setResultPath("/json/value");
    executeRequest(responseParser, settings, httpRequest);
  }
}
