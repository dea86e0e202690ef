/*
 * Tests that drive the JDBC driver through DriverManager against an AzureDevOpsStandIn server.
 * Before each test the server is seeded with JSON collections keyed by API path for one project,
 * Apollo: a repository with two branch refs, fields, three work items, an area node tree, a team
 * with two backlogs and a build definition. Each test then issues SQL on a fresh Basic-auth
 * connection and checks one of three things: the returned column values, the addresses the server
 * recorded, or the collections the server changed. The connection and the server are closed after
 * every test.
 */
package LorraRex;

import azuredevops.AzureDevOpsStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RelationsTest {
  AzureDevOpsStandIn server;
  Connection connection;

  @BeforeEach
  void start() throws Exception {
    // Port 0 is passed and the real port is read back through server.port(). In the work-item
    // entries the Java text "\\\\" becomes "\\" in the JSON, which parses to one backslash, so
    // items 2 and 3 have the area Apollo\Web. The area tree has root 10 (Apollo) with children 11
    // (Web, which has attributes and a child 13, Front) and 12 (Api).
    server = AzureDevOpsStandIn.start(0, "me", "secret", "{\"org/_apis/projects\":[{\"id\":\"p-9\",\"name\":\"Apollo\"}],"
        + "\"org/Apollo/_apis/git/repositories\":[{\"id\":\"r-9\",\"name\":\"web\"}],"
        + "\"org/Apollo/_apis/git/repositories/r-9/refs\":[{\"name\":\"refs/heads/main\"},{\"name\":\"refs/heads/dev\"}],"
        + "\"org/Apollo/_apis/wit/fields\":[{\"name\":\"Title\",\"referenceName\":\"System.Title\"},{\"name\":\"Area Path\",\"referenceName\":\"System.AreaPath\"}],"
        + "\"org/Apollo/_apis/wit/workitems\":[" + item(1, "Epic", "Apollo") + "," + item(2, "Task", "Apollo\\\\Web") + "," + item(3, "Task", "Apollo\\\\Web") + "],"
        + "\"org/Apollo/_apis/wit/classificationnodes\":[{\"id\":10,\"name\":\"Apollo\",\"structureType\":\"area\",\"hasChildren\":true,\"children\":["
        + "{\"id\":11,\"name\":\"Web\",\"structureType\":\"area\",\"hasChildren\":true,\"attributes\":{\"x\":1},\"children\":[{\"id\":13,\"name\":\"Front\"}]},{\"id\":12,\"name\":\"Api\",\"structureType\":\"area\",\"hasChildren\":false}]}],"
        + "\"org/_apis/projects/Apollo/teams\":[{\"id\":\"t-9\",\"name\":\"Team\",\"url\":\"teams/t-9\"}],"
        + "\"org/Apollo/t-9/_apis/work/backlogs\":[" + backlog("Microsoft.EpicCategory", "Epics") + "," + backlog("Microsoft.BugCategory", "Bugs") + "],"
        + "\"org/Apollo/_apis/build/definitions\":[{\"id\":7,\"name\":\"CI\",\"repository\":{\"id\":\"r-9\"},\"process\":{\"yamlFilename\":\"ci.yml\"}}]}");
    // The on-premise edition with an explicit URL sends every request to the local server.
    // Catalog=Apollo supplies the project for table names that carry no catalog.
    connection = DriverManager.getConnection("jdbc:azuredevops:AzureDevOpsEdition=AzureDevOps OnPremise;AuthScheme=Basic;URL=http://localhost:"
        + server.port() + "/;Organization=org;User=me;PersonalAccessToken=secret;Catalog=Apollo");
  }

  /**
   * Builds one work item's JSON. For example, item(1, "Epic", "Apollo") gives an object with id 1
   * whose fields hold the title "Item 1", the type Epic and the area Apollo.
   */
  static String item(int id, String type, String area) {
    return "{\"id\":" + id + ",\"fields\":{\"System.Title\":\"Item " + id + "\",\"System.WorkItemType\":\"" + type + "\",\"System.AreaPath\":\"" + area + "\"}}";
  }

  /**
   * Builds one backlog entry. Its url is "backlogs/" plus the name, and its single column field is
   * Title.
   */
  static String backlog(String id, String name) {
    return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"url\":\"backlogs/" + name + "\",\"columnFields\":[{\"columnFieldReference\":{\"name\":\"Title\",\"referenceName\":\"System.Title\"}}]}";
  }

  @AfterEach
  void stop() throws Exception {
    // The connection is closed before the server stops, so closing cannot depend on a server that
    // is already gone.
    connection.close();
    server.stop();
  }

  List<String> query(String sql, String column) throws SQLException {
    // Returns the named column's values as strings, in row order, through QueryEngineTest.column.
    return QueryEngineTest.column(connection.createStatement().executeQuery(sql), column);
  }

  @Test
  void deletedWorkItemsAreListedFromTheRecycleBin() throws Exception {
    // The recycle bin is on the cloud edition's host, which azure.devops.url points at the stand-in.
    System.setProperty("azure.devops.url", "http://localhost:" + server.port());
    // The setup connection is closed here because the field is reassigned on the next line, and
    // @AfterEach closes only whatever the field holds.
    connection.close();
    connection = DriverManager.getConnection("jdbc:azuredevops:AuthScheme=Basic;Organization=org;PersonalAccessToken=secret;Catalog=Apollo");
    // The finally block clears the system property even when an assertion fails, so later tests
    // are not sent to this host.
    try {
      deletedItems();
    } finally {
      System.clearProperty("azure.devops.url");
    }
  }

  void deletedItems() throws Exception {
    // The recycle bin starts empty. Each DELETE then reports one affected row, and GETDELETED
    // lists items 2 and 3 in that order.
    assertEquals(List.of(), query("GETDELETED FROM WorkItems WHERE ChangedDate > '2000-01-01'", "id"));
    assertEquals(1, connection.createStatement().executeUpdate("DELETE FROM WorkItems WHERE Id = 2"));
    assertEquals(1, connection.createStatement().executeUpdate("DELETE FROM WorkItems WHERE Id = 3"));
    assertEquals(List.of("2", "3"), query("GETDELETED FROM WorkItems", "id"));
    assertEquals(List.of("3"), query("GETDELETED FROM WorkItems WHERE Id = 3 AND ChangedDate > '2000-01-01'", "id"));
    String deleted = query("GETDELETED FROM WorkItems WHERE Id = 3 AND ChangedDate > '2000-01-01'", "deletedDate").get(0);
    assertNotNull(deleted);
    // The deletedDate read back from the row is used as both a >= bound and a <= bound, and item 3
    // matches each time, so both bounds include their endpoint.
    assertEquals(List.of("3"), query("GETDELETED FROM WorkItems WHERE Id = 3 AND ChangedDate >= '" + deleted + "'", "id"));
    assertEquals(List.of("3"), query("GETDELETED FROM WorkItems WHERE Id = 3 AND ChangedDate <= '" + deleted + "'", "id"));
    assertEquals(List.of(), query("GETDELETED FROM WorkItems WHERE ChangedDate < '2000-01-01'", "id"));
    // GETDELETED is refused for Projects with this exact message.
    SQLException e = assertThrows(SQLException.class, () -> query("GETDELETED FROM Projects", "id"));
    assertEquals("[Projects] is not supported by this table", e.getMessage());
  }

  @Test
  void gitBranchesAreFilteredByTheirName() throws Exception {
    // The three-part name selects the repository web in project Apollo, and both refs come back in
    // seed order.
    assertEquals(List.of("refs/heads/main", "refs/heads/dev"), query("SELECT Name FROM [Apollo].[web].GitBranches", "Name"));
    assertEquals(List.of("refs/heads/dev"), query("SELECT Name FROM [Apollo].[web].GitBranches WHERE Name = 'refs/heads/dev'", "Name"));
    // The second entry of each recorded request is its address. The name filter must be sent as
    // filter=heads/dev, without the refs/ prefix, and api-version must appear exactly once, which
    // is why indexOf and lastIndexOf are compared.
    String last = server.requests.get(server.requests.size() - 1)[1];
    assertTrue(last.endsWith("&filter=heads/dev") && last.indexOf("api-version") == last.lastIndexOf("api-version"), last);
  }

  @Test
  void aBuildDefinitionUpdateKeepsItsOtherFields() throws Exception {
    // After the rename, the stored definition must still hold its process file and repository id,
    // so the update must not drop fields the SET clause does not name.
    assertEquals(1, connection.createStatement().executeUpdate("UPDATE [Apollo].[Project].BuildDefinitions SET Name = 'CI-2' WHERE Id = 7"));
    Map<String, Object> definition = server.collection("org/Apollo/_apis/build/definitions").get(0);
    assertEquals("CI-2", definition.get("name"));
    assertEquals("ci.yml", ((Map<?, ?>) definition.get("process")).get("yamlFilename"));
    assertEquals("r-9", ((Map<?, ?>) definition.get("repository")).get("id"));
  }

  @Test
  void classificationNodesAreTheRootsChildren() throws Exception {
    // Without a ParentId condition the rows are the root's direct children, Web and Api, and not
    // the root itself. Web's ParentId is the root's id, 10, and its attributes are returned as
    // JSON text.
    ResultSet rs = connection.createStatement().executeQuery("SELECT Name, ParentId, Attributes FROM [Apollo].[Project].ClassificationNodesAreas");
    assertTrue(rs.next());
    assertEquals("Web", rs.getString(1));
    assertEquals("10", rs.getString(2));
    assertEquals("{\"x\":1}", rs.getString(3));
    assertTrue(rs.next());
    assertEquals("Api", rs.getString(1));
    assertFalse(rs.next());
    // A ParentId of 11 goes down one level to Front. The table name is unqualified, so the Catalog
    // setting supplies the project.
    assertEquals(List.of("Front"), query("SELECT Name FROM ClassificationNodesAreas WHERE ParentId = 11", "Name"));
  }

  @Test
  void slicesAndBacklogsReadTheRowsOfTheirParents() throws Exception {
    assertEquals(List.of("1", "2", "3"), query("SELECT Id FROM WorkItems", "Id"));
    // The epic backlog returns only item 1, the one Epic.
    assertEquals(List.of("1"), query("SELECT Id FROM Backlog_Team_Epics", "Id"));
    // The SQL literal here is Apollo\Web, so items 2 and 3 match and item 1, whose area is Apollo,
    // does not.
    assertEquals(List.of("2", "3"), query("SELECT Id FROM [Apollo].[Project].[Backlog_Team_Bugs] WHERE AreaPath = 'Apollo\\Web'", "Id"));
    // The request count taken before this query shows that filtering BacklogColumnFields by
    // backlog and team costs exactly one request.
    int sent = server.requests.size();
    assertEquals(List.of("Bugs"), query("SELECT * FROM BacklogColumnFields WHERE BacklogId = 'Microsoft.BugCategory' AND TeamId = 't-9'", "name"));
    assertEquals(sent + 1, server.requests.size());
  }
}
