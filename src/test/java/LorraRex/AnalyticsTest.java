/*
 * Tests the Analytics procedures against a local HTTP server from AzureDevOpsStandIn, which
 * answers JSON keyed by request path and records each request it receives. Each test starts the
 * server on port 0 and points azure.devops.url at the port it reports. run() then opens a driver
 * connection and builds a ContextHolder whose item callback appends to rows. It invokes the
 * procedure with name/value input pairs. Assertions check both the collected rows and the request
 * paths the server logged.
 */
package LorraRex;

import azuredevops.AzureDevOpsStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AnalyticsTest {
  AzureDevOpsStandIn server;
  /**
   * Holds every item the procedures emit. Tests clear it between runs within one test, because it
   * lives as long as the test instance.
   */
  final List<BaseContext> rows = new ArrayList<>();

  @BeforeEach
  void start() throws Exception {
    StringBuilder items = new StringBuilder();
    // Builds 150 work items. Even ids are Active and odd ids Closed. StoryPoints is i % 5 with .5
    // appended, so item 2 has 2.5 and item 5 has 0.5. Custom_Risk is the one field outside the
    // standard columns.
    for (int i = 1; i <= 150; i++) {
      items.append(i > 1 ? "," : "").append("{\"WorkItemId\":").append(i).append(",\"Title\":\"Item ").append(i)
          .append("\",\"State\":\"").append(i % 2 == 0 ? "Active" : "Closed").append("\",\"StoryPoints\":").append(i % 5)
          .append(".5,\"Custom_Risk\":\"High\"}");
    }
    server = AzureDevOpsStandIn.start(0, "me", "secret", "{\"org/_apis/projects\":[{\"id\":\"p-1\",\"name\":\"Alpha\"}],"
        + "\"org/Alpha/_odata/v4.0-preview/workitems\":[" + items + "],"
        + "\"org/Alpha/_odata/v4.0-preview/areas\":[{\"AreaSK\":\"a-1\",\"AreaName\":\"Alpha\"}]}");
    // Set only after start, because the port is known only then.
    System.setProperty("azure.devops.url", "http://localhost:" + server.port());
  }

  @AfterEach
  void stop() {
    // Cleared so later tests do not resolve to a server that has been stopped.
    System.clearProperty("azure.devops.url");
    server.stop();
  }

  /** The cloud edition, whose Analytics host azure.devops.url points at the stand-in. */
  String url(String token) {
    return "jdbc:azuredevops:AuthScheme=Basic;Organization=org;PersonalAccessToken=" + token;
  }

  /** Runs the procedure as the engine does, with the statement (if any) and the input pairs. */
  void run(String token, ProcedureInterface procedure, String sql, String... input) throws Exception {
    try (Connection c = DriverManager.getConnection(url(token))) {
      // The lambda receives each item the procedure emits and stores a copy of it in rows.
      ContextHolder ctx = new ContextHolder(new EngineFactory(null), (h, item) -> rows.add(BaseContext.copy(item, true)), null, null, new DataStore(), 8);
      ctx.setObject("connection", c.unwrap(ConnectionInfo.class));
      if (sql != null) {
        // Only query tests pass SQL; the parsed statement is put under the command key.
        ctx.setObject("command", new QueryRequest(StatementInfo.parse(sql), 0));
      }
      BaseContext in = new BaseContext();
      // Input alternates name and value, so an odd count fails on the last name with an index out
      // of bounds.
      for (int i = 0; i < input.length; i += 2) {
        in.setValue(input[i], input[i + 1]);
      }
      ctx.runProcedure(procedure, new BaseContext(), null, in, null);
    }
  }

  BaseContext row(String column, String value) {
    // Returns the first collected row whose column equals value, and throws NoSuchElementException
    // when none does.
    return rows.stream().filter(r -> value.equals(r.getAttribute(column))).findFirst().orElseThrow();
  }

  @Test
  void viewsAndTheirColumnsComeFromTheProjectsService() throws Exception {
    run("secret", new AnalyticsMetadataTable(), null, "operationname", "ListViews", "CatalogName", "Alpha");
    // Fifteen views are listed, the last being WorkItemIds. Their hrefs name the cloud Analytics
    // host even though requests go to the local server.
    assertEquals(15, rows.size());
    assertEquals("https://analytics.dev.azure.com/org/Alpha/_odata/v4.0-preview/areas", row("TableName", "Areas").getAttribute("other:TableHref"));
    assertEquals("WorkItemIds", rows.get(14).getAttribute("TableName"));

    rows.clear();
    run("secret", new AnalyticsProvider(), null, "operationname", "ListColumns", "CatalogName", "Alpha", "TableName", "WorkItems");
    // Five columns, one for each field of the served items.
    assertEquals(5, rows.size());
    assertEquals("true", row("ColumnName", "WorkItemId").getAttribute("IsKey"));
    assertEquals("Measure", row("ColumnName", "StoryPoints").getAttribute("OLAPType"));
    assertEquals("Dimension", row("ColumnName", "State").getAttribute("OLAPType"));
    assertEquals("WorkItems", row("ColumnName", "State").getAttribute("HIERARCHY_UNIQUE_NAME"));
    assertEquals("false", row("ColumnName", "Custom_Risk").getAttribute("IsStandardColumn"));
    assertEquals("true", row("ColumnName", "Title").getAttribute("IsStandardColumn"));

    rows.clear();
    int sent = server.requests.size();
    run("secret", new AnalyticsProvider(), null, "operationname", "ListColumns", "CatalogName", "Alpha", "TableName", "WorkItemIds");
    assertEquals("Id", rows.get(0).getAttribute("ColumnName"));
    assertEquals("true", rows.get(0).getAttribute("IsKey"));
    assertEquals("Url", rows.get(1).getAttribute("ColumnName"));
    // An unchanged request count shows that the WorkItemIds columns are answered without
    // contacting the server.
    assertEquals(sent, server.requests.size());
  }

  @Test
  void queriesSendSelectFilterAndTopAndFollowTheNextLinks() throws Exception {
    run("secret", new AnalyticsQueryHandler(), "SELECT Title FROM WorkItems WHERE State = 'Active' AND StoryPoints > 1 LIMIT 5",
        "CatalogName", "Alpha", "table", "WorkItems");
    // Item 1 is Closed, and item 2 is Active with 2.5 points, so Item 2 is the first match.
    assertEquals(5, rows.size());
    assertEquals("Item 2", rows.get(0).getAttribute("Title"));
    // Columns used in WHERE are added to $select alongside Title, the conditions become an OData
    // $filter, and LIMIT 5 becomes $top=5.
    assertEquals("/org/Alpha/_odata/v4.0-preview/workitems?$select=State,StoryPoints,Title&$filter=State eq 'Active' and StoryPoints gt 1&$top=5",
        URLDecoder.decode(server.requests.get(server.requests.size() - 1)[1], StandardCharsets.UTF_8));

    rows.clear();
    int sent = server.requests.size();
    run("secret", new AnalyticsQueryHandler(), "SELECT * FROM WorkItems WHERE Title LIKE 'Item%' ORDER BY Title", "CatalogName", "Alpha", "table", "WorkItems");
    assertEquals(150, rows.size());
    // The query takes exactly two requests, the first to the bare entity path. LIKE and ORDER BY
    // are therefore not sent as query options, yet all 150 items come back.
    assertEquals(sent + 2, server.requests.size());
    assertEquals("/org/Alpha/_odata/v4.0-preview/workitems", server.requests.get(sent)[1]);
  }

  @Test
  void connectionTestAndErrors() throws Exception {
    run("secret", new AnalyticsConnectionTester(), null, "CatalogName", "Alpha");
    // The connection test requests the project's Analytics service root.
    assertEquals("/org/Alpha/_odata/v4.0-preview/", server.requests.get(server.requests.size() - 1)[1]);
    ProcessingException e = assertThrows(ProcessingException.class, () -> run("wrong", new AnalyticsConnectionTester(), null, "CatalogName", "Alpha"));
    // A wrong token surfaces the server's 401 text as a ProcessingException that is not retryable.
    assertTrue(e.getMessage().startsWith("401 Unauthorized: TF400813"), e.getMessage());
    assertFalse(e.isRetryable());
    e = assertThrows(ProcessingException.class, () -> run("secret", new AnalyticsMetadataTable(), null, "operationname", "ListViews"));
    assertEquals("The catalog must be set to a project name in order to perform this operation.", e.getMessage());
    e = assertThrows(ProcessingException.class, () -> run("secret", new AnalyticsQueryHandler(), "SELECT * FROM Nothing", "CatalogName", "Alpha", "table", "Nothing"));
    assertEquals("The table Nothing was not found.", e.getMessage());
  }
}
