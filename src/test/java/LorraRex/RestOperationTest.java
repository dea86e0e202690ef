/*
 * Tests the query handler and the AzureDevOpsQuery address builder against an AzureDevOpsStandIn
 * server seeded with two projects. run opens a JDBC connection and builds a ContextHolder whose
 * row callback copies each item into rows. It stores the connection's ConnectionInfo as
 * "connection" and the parsed SQL as "command", then runs a QueryHandler with the table name as
 * input. The tests check rows, the server's collections and the last address it received. The
 * later tests call AzureDevOpsQuery and AzureDevOpsQueryFilter directly, using MetadataHelper
 * metadata, to check API versions, addresses, pushed filters and rejected values.
 */
package LorraRex;

import azuredevops.AzureDevOpsStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RestOperationTest {
  AzureDevOpsStandIn server;
  /**
   * Rows pile up across every run in one test, so tests that run more than once clear the list
   * between runs.
   */
  final List<BaseContext> rows = new ArrayList<>();

  @BeforeEach
  void start() throws Exception {
    server = AzureDevOpsStandIn.start(0, "me", "secret", "{\"org/_apis/projects\":["
        + "{\"id\":\"p-1\",\"name\":\"Alpha\",\"state\":\"wellFormed\",\"_links\":{\"self\":{\"href\":\"h1\"}}},"
        + "{\"id\":\"p-2\",\"name\":\"Beta\",\"state\":\"wellFormed\",\"_links\":{\"self\":{\"href\":\"h2\"}}}]}");
  }

  @AfterEach
  void stop() {
    server.stop();
  }

  /**
   * The text in extra is appended after the token setting. For example, ";MaxRows=3" adds a row
   * cap.
   */
  String url(String extra) {
    return "jdbc:azuredevops:AzureDevOpsEdition=AzureDevOps OnPremise;AuthScheme=Basic;URL=http://localhost:" + server.port()
        + "/;Organization=org;User=me;PersonalAccessToken=secret" + extra;
  }

  void run(String url, String sql, String table) throws Exception {
    try (Connection c = DriverManager.getConnection(url)) {
      // The callback keeps a copy of each item it is passed, so rows holds every row the handler
      // produced, in order.
      ContextHolder ctx = new ContextHolder(new EngineFactory(null), (h, item) -> rows.add(BaseContext.copy(item, true)), null, null, new DataStore(), 8);
      // unwrap exposes the driver's ConnectionInfo, so the handler uses the settings parsed from
      // this JDBC URL.
      ctx.setObject("connection", c.unwrap(ConnectionInfo.class));
      ctx.setObject("command", new QueryRequest(StatementInfo.parse(sql), 0));
      BaseContext input = new BaseContext();
      input.setValue("table", table);
      // try-with-resources closes the connection even when the procedure throws, and the
      // ProcessingException still reaches assertThrows.
      ctx.runProcedure(new QueryHandler(), new BaseContext(), null, input, null);
    }
  }

  /**
   * Entry [1] of the newest recorded request is the address it was sent to.
   */
  String lastRequest() {
    return server.requests.get(server.requests.size() - 1)[1];
  }

  @Test
  void selectGetsTheSeededRowsWithBasicAuth() throws Exception {
    run(url(""), "SELECT * FROM Projects", "Projects");
    assertEquals(2, rows.size());
    assertEquals("Beta", rows.get(1).getAttribute("name"));
    // The nested _links.self.href value is flattened into a column named _links_self_href.
    assertEquals("h1", rows.get(0).getAttribute("_links_self_href"));
    // A plain SELECT asks for pages of 100 with api-version 7.1.
    assertEquals("/org/_apis/projects?$top=100&api-version=7.1", lastRequest());
  }

  @Test
  void anIdFilterIsPushedIntoTheAddress() throws Exception {
    run(url(""), "SELECT * FROM Projects WHERE Id = 'p-2'", "Projects");
    assertEquals(1, rows.size());
    assertEquals("Beta", rows.get(0).getAttribute("name"));
    // An equality test on Id moves into the path as /projects/p-2 instead of being applied to the
    // returned rows.
    assertEquals("/org/_apis/projects/p-2?$top=100&api-version=7.1", lastRequest());

    // createQuery is called before analyzeFilters, matching the order this test uses.
    AzureDevOpsQueryFilter filter = new AzureDevOpsQueryFilter();
    filter.createQuery();
    SqlStatement s = StatementInfo.parse("SELECT * FROM Projects WHERE Id = 'p-2' AND stateFilter = 'all' AND Name LIKE 'B%'").getStatement();
    TableInfo projects = MetadataHelper.getTableMeta(null, null, null, "Projects", true, false);
    // With the Id, stateFilter and LIKE conditions together, analyzeFilters returns false and the
    // mode is Partial, yet the id condition is still kept as a valid filter whose value is p-2.
    assertFalse(filter.analyzeFilters(new QueryContext(s, projects, MetadataHelper.getColumns(null, null, null, "Projects")), null));
    assertEquals(FilterMode.Partial, filter.getFilterMode());
    assertEquals("p-2", ((Filter) filter.query.getValidFilters().get("id")).getValue());
    // These three lookups show that the level depends on the table and column: Builds.ProjectId is
    // Ultimate, WorkItems.Id is RestrictedIn and Builds.Status is None.
    assertEquals(FilterInfo.Level.Ultimate, ((FilterInfo) filter.getFilterInfo(null, TableName.builder("Builds").build(), "ProjectId")).level);
    assertEquals(FilterInfo.Level.RestrictedIn, ((FilterInfo) filter.getFilterInfo(null, TableName.builder("WorkItems").build(), "Id")).level);
    assertEquals(FilterInfo.Level.None, ((FilterInfo) filter.getFilterInfo(null, TableName.builder("Builds").build(), "Status")).level);
  }

  @Test
  void insertPostsTheBodyAndUpdateAndDeleteChangeTheItem() throws Exception {
    // The doubled quote in the SQL reaches the server as a single apostrophe. The number 0 is
    // stored as the string "0". The new project is third in the collection, and the returned row
    // carries the id the server assigned.
    run(url(""), "INSERT INTO Projects (Name, Description, Visibility) VALUES ('Gamma', 'it''s new', 0)", "Projects");
    Map<String, Object> created = server.collection("org/_apis/projects").get(2);
    assertEquals("Gamma", created.get("name"));
    assertEquals("it's new", created.get("description"));
    assertEquals("0", created.get("visibility"));
    String id = (String) created.get("id");
    assertEquals(id, rows.get(0).getAttribute("id"));

    // The list is cleared so the next SELECT's rows start at index 0, which puts Gamma at index 2.
    rows.clear();
    run(url(""), "SELECT * FROM Projects", "Projects");
    assertEquals("Gamma", rows.get(2).getAttribute("name"));

    run(url(""), "UPDATE Projects SET Description = 'changed' WHERE Id = '" + id + "'", "Projects");
    assertEquals("changed", server.collection("org/_apis/projects").get(2).get("description"));
    // An update addresses the item by id and sends no $top.
    assertEquals("/org/_apis/projects/" + id + "?api-version=7.1", lastRequest());
    run(url(""), "DELETE FROM Projects WHERE Id = '" + id + "'", "Projects");
    assertEquals(2, server.collection("org/_apis/projects").size());
  }

  @Test
  void selectReadsEveryPageAndStopsAtTheLimit() throws Exception {
    List<Map<String, Object>> projects = server.collection("org/_apis/projects");
    // Adds p-3 through p-150, bringing the live collection to 150 projects.
    for (int i = 3; i <= 150; i++) {
      projects.add(new LinkedHashMap<>(Map.of("id", "p-" + i, "name", "P" + i)));
    }
    run(url(""), "SELECT * FROM Projects", "Projects");
    assertEquals(150, rows.size());
    // With pages of 100, the first request returns 100 rows and a second request with
    // continuationToken=100 returns the other 50.
    assertTrue(lastRequest().endsWith("continuationToken=100"), lastRequest());
    rows.clear();
    run(url(""), "SELECT * FROM Projects LIMIT 7", "Projects");
    assertEquals(7, rows.size());
    // A LIMIT smaller than the page size replaces the page size in $top.
    assertTrue(lastRequest().contains("$top=7"), lastRequest());
    rows.clear();
    // The MaxRows connection setting caps the output at 3 rows even though there is no LIMIT.
    run(url(";MaxRows=3"), "SELECT * FROM Projects", "Projects");
    assertEquals(3, rows.size());
  }

  @Test
  void serverErrorsBecomeProcessingExceptions() throws Exception {
    ProcessingException e = assertThrows(ProcessingException.class,
        () -> run(url("").replace("PersonalAccessToken=secret", "PersonalAccessToken=wrong"), "SELECT * FROM Projects", "Projects"));
    // A wrong token yields a 401 that carries the server's message and is marked not retryable.
    assertTrue(e.getMessage().startsWith("401 Unauthorized: TF400813"), e.getMessage());
    assertFalse(e.isRetryable());
    e = assertThrows(ProcessingException.class, () -> run(url(""), "SELECT * FROM Projects WHERE Id = 'none'", "Projects"));
    assertTrue(e.getMessage().contains("404") && e.getMessage().contains("does not exist"), e.getMessage());
    // A missing id yields a 404 that is marked retryable.
    assertTrue(e.isRetryable());
    e = assertThrows(ProcessingException.class, () -> run(url(""), "SELECT * FROM Widgets", "Widgets"));
    // url() sets no Catalog, so a table that needs a project fails before any request is made.
    assertTrue(e.getMessage().contains("catalog must be set"), e.getMessage());
  }

  @Test
  void aProxySettingSendsTheRequestToTheProxy() throws Exception {
    // The URL points at a host in the reserved .invalid domain, which does not resolve, while the
    // proxy host and port are the local server. The request therefore reaches the local server
    // only through the proxy route.
    String viaProxy = url(";ProxyServer=127.0.0.1;ProxyPort=" + server.port() + ";ProxyUser=pu;ProxyPassword=pp")
        .replace("URL=http://localhost:" + server.port() + "/", "URL=http://devops.invalid/");
    run(viaProxy, "SELECT * FROM Projects", "Projects");
    assertEquals(2, rows.size());
    String[] request = server.requests.get(server.requests.size() - 1);
    // Through a proxy the full absolute address is recorded, not just the path.
    assertEquals("http://devops.invalid/org/_apis/projects?$top=100&api-version=7.1", request[1]);
    // The third recorded field must equal this fixed Basic credential value when proxy credentials
    // are set.
    assertEquals("Basic cHU6cHA=", request[2]);
  }

  @Test
  void apiVersionsAndAddresses() throws Exception {
    AzureDevOpsQuery q = new AzureDevOpsQuery();
    q.setTableMeta(MetadataHelper.getTableMeta(null, "P", null, "Builds", true, false));
    q.setColumns(MetadataHelper.getColumns(null, "P", null, "Builds"));
    q.setProjectName("My Project");
    q.setApiVersion("7.2");
    // For Builds, 7.2 resolves to 7.2-preview, while 6.0 is kept as it is.
    assertEquals("7.2-preview", q.resolveApiVersion());
    q.setApiVersion("6.0");
    assertEquals("6.0", q.resolveApiVersion());
    // The space in the project name is percent-encoded in the relative address.
    assertEquals("My%20Project/_apis/build/builds?$top=100&api-version=6.0", q.fetchResponse());
    q.setTableMeta(MetadataHelper.getTableMeta(null, "P", null, "WorkItemComments", true, false));
    q.setApiVersion("7.1");
    // The resolved version also depends on the table: WorkItemComments gives 7.1-preview.4 and
    // Widgets gives 7.1-preview.2 from the same 7.1 setting.
    assertEquals("7.1-preview.4", q.resolveApiVersion());
    q.setTableMeta(MetadataHelper.getTableMeta(null, "P", null, "Widgets", true, false));
    assertEquals("7.1-preview.2", q.resolveApiVersion());
    assertEquals("Project", MetadataHelper.getTableMeta(null, null, null, "Widgets", true, false).getSchema());
    assertEquals("Information", MetadataHelper.getTableMeta(null, null, null, "Projects", true, false).getSchema());

    AzureDevOpsQuery update = new AzureDevOpsQuery();
    update.setTableMeta(MetadataHelper.getTableMeta(null, "P", null, "VariableGroups", true, false));
    update.setColumns(MetadataHelper.getColumns(null, "P", null, "VariableGroups"));
    update.setOperation(OperationType.UPDATE);
    update.setProjectName("P");
    // The projectId condition in the WHERE clause replaces the project P in the path, and id 4 is
    // appended. The UPDATE address carries no query string.
    update.pushConditions(StatementInfo.parse("SELECT * FROM T WHERE projectId = 'Other' AND id = 4").getStatement().getWhereClause());
    assertEquals("Other/_apis/distributedtask/variablegroups/4", update.fetchResponse());
  }

  @Test
  void aConflictingDateBoundAndARejectedValueAreNotSent() throws Exception {
    ColumnMetaMap dates = MetadataHelper.getColumns(null, "P", null, "PullRequests");
    for (String name : new String[]{"CreationDate", "ClosedDate"}) {
      // Each added date column is filterable with >= and <=. Its filter-name property maps >= and
      // > to minTime, and <= and < to maxTime.
      dates.add(new ColumnMeta.Builder().setName(name).setTable("PullRequests").setType("datetime").setProperty("other:filterable", "true")
          .setProperty("other:supportedoperators", ">=,<=").setProperty("other:filtername", "searchCriteria.minTime:>=,>;searchCriteria.maxTime:<=,<").build());
    }
    AzureDevOpsQuery q = new AzureDevOpsQuery();
    q.setTableMeta(MetadataHelper.getTableMeta(null, "P", null, "PullRequests", true, false));
    q.setColumns(dates);
    q.setProjectName("P");
    // Combining a ClosedDate bound with a CreationDate bound makes pushConditions return false.
    assertFalse(q.pushConditions(StatementInfo.parse("SELECT * FROM T WHERE ClosedDate <= '2024-01-10' AND CreationDate >= '2024-01-01'").getStatement().getWhereClause()));
    String uri = q.fetchResponse();
    // The address keeps the Closed range type and leaves out minTime, so the CreationDate bound is
    // not sent.
    assertTrue(uri.contains("searchCriteria.queryTimeRangeType=Closed") && !uri.contains("minTime"), uri);

    AzureDevOpsQuery update = new AzureDevOpsQuery();
    update.setTableMeta(MetadataHelper.getTableMeta(null, "P", null, "VariableGroups", true, false));
    ColumnMetaMap columns = MetadataHelper.getColumns(null, "P", null, "VariableGroups");
    // This Type column allows only the values Vsts and AzureKeyVault.
    columns.add(new ColumnMeta.Builder().setName("Type").setProperty("other:filterable", "true").setProperty("other:internalname", "type").setProperty("values", "Vsts,AzureKeyVault").build());
    update.setColumns(columns);
    update.setOperation(OperationType.UPDATE);
    update.setProjectName("P");
    update.pushConditions(StatementInfo.parse("SELECT * FROM T WHERE id = 4 AND Type = 'Other'").getStatement().getWhereClause());
    // The condition Type = 'Other' is accepted by pushConditions but rejected when the address is
    // built, with a message that lists the allowed values.
    ProcessingException e = assertThrows(ProcessingException.class, update::fetchResponse);
    assertEquals("The values allowed for Type are Vsts,AzureKeyVault", e.getMessage());
  }
}
