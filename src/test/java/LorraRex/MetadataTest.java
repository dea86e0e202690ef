/*
 * Tests how the driver maps Azure DevOps data onto JDBC metadata and queries, against a local HTTP
 * server started for each test that answers fixed paths with canned JSON and records every
 * request. Projects become catalogs; schemas, tables, views from saved queries and backlogs,
 * columns from work item fields, procedures from script files and work item reads are checked,
 * including how many requests a read makes. Every connection is on-premise Basic against that
 * server except one block that uses the cloud edition.
 */
package LorraRex;

import azuredevops.AzureDevOpsStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MetadataTest {
  AzureDevOpsStandIn server;

  @BeforeEach
  void start() throws Exception {
    // Each key is a request path and each value the JSON returned for it; port 0 picks a free
    // port, read back through port(), and the user and token match those connect sends.
    server = AzureDevOpsStandIn.start(0, "me", "secret", "{\"org/_apis/projects\":[{\"id\":\"p-1\",\"name\":\"Alpha\"},{\"id\":\"p-2\",\"name\":\"Beta\"}],"
        + "\"org/Alpha/_apis/git/repositories\":[{\"id\":\"r-1\",\"name\":\"web\"}],"
        + "\"org/Alpha/_apis/wit/fields\":[{\"name\":\"ID\",\"referenceName\":\"System.Id\",\"type\":\"integer\"},"
        + "{\"name\":\"Title\",\"referenceName\":\"System.Title\",\"type\":\"string\"},"
        + "{\"name\":\"Work Item Type\",\"referenceName\":\"System.WorkItemType\",\"type\":\"string\"},"
        + "{\"name\":\"Risk\",\"referenceName\":\"Custom.Risk\",\"type\":\"double\"}],"
        + "\"org/Alpha/_apis/wit/workitems\":[" + item(1, "Bug") + "," + item(2, "Task") + "," + item(3, "Bug") + "],"
        + "\"org/Alpha/_apis/wit/queries\":[{\"id\":\"f-1\",\"name\":\"Shared Queries\",\"isFolder\":true,\"hasChildren\":true,\"children\":["
        + "{\"id\":\"q-1\",\"name\":\"Bugs\",\"wiql\":\"SELECT [System.Id], [System.Title] FROM WorkItems WHERE [System.WorkItemType] = 'Bug'\"}]}],"
        + "\"org/_apis/projects/Alpha/teams\":[{\"id\":\"t-1\",\"name\":\"T\",\"url\":\"teams/t-1\"}],"
        + "\"org/Alpha/t-1/_apis/work/backlogs\":[{\"id\":\"Microsoft.RequirementCategory\",\"name\":\"Stories\"}],"
        + "\"org/Alpha/_odata/v4.0-preview/workitems\":[{\"WorkItemId\":1,\"Title\":\"One\"},{\"WorkItemId\":2,\"Title\":\"Two\"}]}");
  }

  /**
   * A work item whose Risk is its id plus .5, so item 1 reads back as 1.5.
   */
  static String item(int id, String type) {
    return "{\"id\":" + id + ",\"rev\":1,\"fields\":{\"System.Title\":\"Item " + id + "\",\"System.WorkItemType\":\"" + type
        + "\",\"Custom.Risk\":" + id + ".5}}";
  }

  @AfterEach
  void stop() {
    server.stop();
  }

  /**
   * extra is appended directly after the token, so it is either empty or starts with a semicolon.
   */
  Connection connect(String extra) throws SQLException {
    return DriverManager.getConnection("jdbc:azuredevops:AzureDevOpsEdition=AzureDevOps OnPremise;AuthScheme=Basic;URL=http://localhost:"
        + server.port() + "/;Organization=org;User=me;PersonalAccessToken=secret" + extra);
  }

  @Test
  void catalogsAreProjectsAndSchemasAreTheirsOrInformation() throws Exception {
    try (Connection c = connect(";Catalog=Alpha")) {
      DatabaseMetaData md = c.getMetaData();
      assertEquals(List.of("Alpha", "Beta"), QueryEngineTest.column(md.getCatalogs(), "TABLE_CAT"));
      ResultSet schemas = md.getSchemas("Alpha", null);
      // A project's schemas are Analytics, Project and its repository names, in this order.
      assertEquals(List.of("Analytics", "Project", "web"), QueryEngineTest.column(schemas, "TABLE_SCHEM"));
      // Schema patterns use JDBC wildcards, so w% matches only web.
      assertEquals(List.of("Alpha"), QueryEngineTest.column(md.getSchemas("Alpha", "w%"), "TABLE_CATALOG"));
    }
    // CustomizedDefaultCatalogName adds a catalog with an Information schema, matched here in
    // lower case and listed first when no filter is given.
    try (Connection c = connect(";CustomizedDefaultCatalogName=Org")) {
      assertEquals(List.of("Information"), QueryEngineTest.column(c.getMetaData().getSchemas("Org", "information"), "TABLE_SCHEM"));
      assertEquals("Information", QueryEngineTest.column(c.getMetaData().getSchemas(null, null), "TABLE_SCHEM").get(0));
    }
  }

  @Test
  void tablesListTheDefinitionsAndTheProjectsViews() throws Exception {
    try (Connection c = connect(";Catalog=Alpha")) {
      List<String> tables = QueryEngineTest.column(c.getMetaData().getTables("Alpha", "Project", "%", null), "TABLE_NAME");
      // WorkItems and Builds each appear exactly once.
      assertEquals(1, Collections.frequency(tables, "WorkItems"));
      assertEquals(1, Collections.frequency(tables, "Builds"));
      // Views come from saved queries, named query_ plus the lower-cased name, and from backlogs,
      // named backlog_ plus team and backlog: team T with Stories gives backlog_t_stories.
      assertTrue(tables.contains("query_bugs") && tables.contains("backlog_t_stories"), tables.toString());
      // In %_bugs the underscore is a one-character wildcard, and the VIEW type filter keeps only
      // views.
      assertEquals(List.of("query_bugs"), QueryEngineTest.column(c.getMetaData().getTables("Alpha", "Project", "%_bugs", new String[]{"VIEW"}), "TABLE_NAME"));
      List<String> analytics = QueryEngineTest.column(c.getMetaData().getTables("Alpha", "Analytics", "%", null), "TABLE_NAME");
      assertEquals(15, analytics.size());
      assertEquals("WorkItemIds", analytics.get(14));
    }
  }

  @Test
  void columnsOfWorkItemsHoldTheCustomFieldsAndViewsTheirQuerysColumns() throws Exception {
    try (Connection c = connect(";Catalog=Alpha")) {
      ResultSet rs = c.getMetaData().getColumns("Alpha", "Project", "WorkItems", "%");
      List<String> names = new ArrayList<>();
      int riskType = 0;
      while (rs.next()) {
        names.add(rs.getString("COLUMN_NAME"));
        // Remembers Risk's DATA_TYPE while collecting every column name.
        riskType = rs.getString("COLUMN_NAME").equals("Risk") ? rs.getInt("DATA_TYPE") : riskType;
      }
      // Custom fields become columns, type double mapping to Types.DOUBLE, while the display name
      // Work Item Type is not itself a column name.
      assertTrue(names.contains("Id") && !names.contains("Work Item Type"), names.toString());
      assertEquals(Types.DOUBLE, riskType);
      // Query_Bugs matches query_bugs ignoring case; its columns are the WIQL select list under
      // the fields' display names, then Url and ProjectId.
      assertEquals(List.of("ID", "Title", "Url", "ProjectId"), QueryEngineTest.column(c.getMetaData().getColumns("Alpha", "Project", "Query_Bugs", null), "COLUMN_NAME"));
    }
    // IncludeCustomFields=false drops Risk but keeps system fields.
    try (Connection c = connect(";Catalog=Alpha;IncludeCustomFields=false")) {
      List<String> names = QueryEngineTest.column(c.getMetaData().getColumns("Alpha", "Project", "WorkItems", null), "COLUMN_NAME");
      assertTrue(names.contains("Id") && !names.contains("Risk"), names.toString());
    }
  }

  @Test
  void proceduresAndKeysAreListedWithTheirColumns(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
    // A script file in Location becomes a procedure: inputs and outputs in its info block become
    // IN and OUT columns, and its call queries the table named by input t.
    Files.writeString(dir.resolve("Echo.rsd"), "<rsb:script xmlns:rsb='urn:s'><rsb:info><input name='t' required='true'/>"
        + "<output name='name'/></rsb:info><rsb:call op='Query' table='[_input.t]'/></rsb:script>");
    try (Connection c = connect(";Catalog=Alpha;Location=" + dir)) {
      DatabaseMetaData md = c.getMetaData();
      List<String> procedures = QueryEngineTest.column(md.getProcedures(null, null, "%"), "PROCEDURE_NAME");
      assertTrue(procedures.containsAll(List.of("Echo", "RunPipeline", "PushChanges", "Logout")), procedures.toString());
      ResultSet rs = md.getProcedureColumns(null, null, "RunPipeline", "%");
      assertTrue(rs.next());
      // RunPipeline's first parameter is ProjectId with type procedureColumnIn, 1, and nullability
      // procedureNoNulls, 0.
      assertEquals(List.of("ProjectId", "1", "0"), List.of(rs.getString("COLUMN_NAME"), rs.getString("COLUMN_TYPE"), rs.getString("NULLABLE")));
      assertEquals(List.of("t", "name"), QueryEngineTest.column(md.getProcedureColumns(null, null, "Echo", "%"), "COLUMN_NAME"));
      assertEquals(List.of(String.valueOf(DatabaseMetaData.procedureColumnIn), String.valueOf(DatabaseMetaData.procedureColumnOut)),
          QueryEngineTest.column(md.getProcedureColumns(null, null, "Echo", "%"), "COLUMN_TYPE"));
      // The script can be queried as a table; the WHERE on t supplies its input, here Projects,
      // and name filters the rows to Alpha.
      assertEquals(List.of("Alpha"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT name FROM Echo WHERE t = 'Projects' AND name = 'Alpha'"), "name"));
      assertEquals(List.of("Id"), QueryEngineTest.column(md.getPrimaryKeys("Alpha", "Project", "WorkItems"), "COLUMN_NAME"));
    }
  }

  @Test
  void workItemsQueryViewsAndAnalyticsAreRead() throws Exception {
    try (Connection c = connect(";Catalog=Alpha")) {
      // Only items 1 and 3 come back, fetched with a single work items request.
      ResultSet rs = c.createStatement().executeQuery("SELECT Id, Title, Risk FROM WorkItems WHERE Id IN (1, 3)");
      assertTrue(rs.next());
      assertEquals("Item 1", rs.getString("Title"));
      assertEquals("1.5", rs.getString("Risk"));
      assertTrue(rs.next());
      assertEquals("3", rs.getString("Id"));
      assertFalse(rs.next());
      assertEquals(1, server.requests.stream().filter(r -> r[1].contains("/_apis/wit/workitems?")).count());
      // Requests are cleared so the next count covers only the following query: one work items
      // request and one fields request.
      server.requests.clear();
      assertEquals(List.of("1", "2", "3"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT Id FROM WorkItems"), "Id"));
      assertEquals(List.of(1L, 1L), List.of(server.requests.stream().filter(r -> r[1].contains("/_apis/wit/workitems?")).count(),
          server.requests.stream().filter(r -> r[1].contains("/_apis/wit/fields?")).count()));
      // The saved query's WIQL filter on type Bug keeps items 1 and 3.
      assertEquals(List.of("1", "3"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT ID FROM Query_Bugs"), "ID"));
      assertEquals(List.of("1", "2", "3"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT Id FROM [Analytics].[WorkItemIds]"), "Id"));
    }
    // Analytics is on the cloud edition's host, which azure.devops.url points at the stand-in.
    System.setProperty("azure.devops.url", "http://localhost:" + server.port());
    String cloud = "jdbc:azuredevops:AuthScheme=Basic;Organization=org;PersonalAccessToken=secret;Catalog=Alpha";
    // The property is cleared in finally so later connections do not use it.
    try (Connection c = DriverManager.getConnection(cloud); Connection analytics = DriverManager.getConnection(cloud + ";Schema=Analytics")) {
      assertEquals(List.of("One", "Two"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT Title FROM [Analytics].[WorkItems]"), "Title"));
      // The filter and descending order on WorkItemId reverse the two rows.
      assertEquals(List.of("Two", "One"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT Title FROM [Analytics].[WorkItems] WHERE WorkItemId > 0 ORDER BY WorkItemId DESC"), "Title"));
      // A connection whose default schema is Analytics reports itself valid within 5 seconds.
      assertTrue(analytics.isValid(5));
    } finally {
      System.clearProperty("azure.devops.url");
    }
    // Without Catalog, WorkItems still reads, but Analytics tables need a project catalog and fail
    // with this exact message.
    try (Connection c = connect("")) {
      assertEquals(List.of("1", "2", "3"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT Id FROM WorkItems"), "Id"));
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM [Analytics].[WorkItems]"));
      assertEquals("The catalog must be set to a project name in order to perform this operation.", e.getMessage());
    }
  }
}
