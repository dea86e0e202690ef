/*
 * Tests the driver's query engine: how SELECT, INSERT, UPDATE and DELETE on tables become requests
 * to a local seeded server, and which filtering, sorting and paging happen locally on the returned
 * rows. lastRequest and the server's recorded requests show which address a statement reached and
 * how many calls it made, while the collections show what writes changed. Two static helpers work
 * outside this class: column is also used by ProceduresTest, and where evaluates a lone WHERE
 * clause against a ValueStore with no server. The last tests cover .rsd scripts in a Location
 * folder and the Blob, Clob and stream getters of results.
 */
package LorraRex;

import azuredevops.AzureDevOpsStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class QueryEngineTest {
  AzureDevOpsStandIn server;
  Connection connection;

  @BeforeEach
  void start() throws Exception {
    // Repositories are seeded per project name and properties under the project id p-1. Team ids
    // are strings, which later tests compare with numbers. AgentPools rows differ in their keys,
    // and only Spare has a size.
    server = AzureDevOpsStandIn.start(0, "me", "secret", "{\"org/_apis/projects\":["
        + "{\"id\":\"p-1\",\"name\":\"Alpha\",\"state\":\"wellFormed\"},{\"id\":\"p-2\",\"name\":\"Beta\",\"state\":\"wellFormed\"}],"
        + "\"org/Alpha/_apis/git/repositories\":[{\"id\":\"r-1\",\"name\":\"AlphaRepo\"}],"
        + "\"org/Beta/_apis/git/repositories\":[{\"id\":\"r-2\",\"name\":\"BetaRepo\"}],"
        + "\"org/_apis/distributedtask/pools\":[{\"id\":1,\"name\":\"Default\"},{\"id\":2,\"name\":\"Spare\",\"size\":2}],"
        + "\"org/_apis/projects/Alpha/teams\":[{\"id\":\"14\",\"name\":\"Mac\"},{\"id\":\"15\",\"name\":\"Win\"},{\"id\":\"16\",\"name\":\"Lin\"}],"
        + "\"org/_apis/projects/p-1/properties\":[{\"name\":\"System.Process Template\",\"value\":\"Agile\"}],"
        + "\"org/_apis/securitynamespaces\":[{\"namespaceId\":\"n-1\",\"name\":\"Git\",\"actions\":[{\"bit\":1,\"name\":\"Read\"},{\"bit\":2,\"name\":\"Write\"}]}]}");
    connection = DriverManager.getConnection(url(""));
  }

  @AfterEach
  void stop() throws Exception {
    connection.close();
    server.stop();
  }

  /**
   * extra is appended after the credentials, so a test can add Catalog, Location or ConnectOnOpen,
   * or swap the token by string replacement.
   */
  String url(String extra) {
    return "jdbc:azuredevops:AzureDevOpsEdition=AzureDevOps OnPremise;AuthScheme=Basic;URL=http://localhost:" + server.port()
        + "/;Organization=org;User=me;PersonalAccessToken=secret" + extra;
  }

  /**
   * Returns the path and query of the most recent request the server recorded.
   */
  String lastRequest() {
    return server.requests.get(server.requests.size() - 1)[1];
  }

  /**
   * Walks every remaining row, so the ResultSet is exhausted afterwards; the values come back as
   * strings or null.
   */
  static List<String> column(ResultSet rs, String name) throws SQLException {
    List<String> values = new ArrayList<>();
    while (rs.next()) {
      values.add(rs.getString(name));
    }
    return values;
  }

  List<String> query(String sql, String name) throws SQLException {
    return column(connection.createStatement().executeQuery(sql), name);
  }

  @Test
  void selectFiltersSortsAndPagesWhatTheRequestCannot() throws Exception {
    // LIKE 'b%' matches Beta although the case differs, the OR adds Alpha by its Id, and DESC puts
    // Beta first.
    assertEquals(List.of("Beta", "Alpha"), query("SELECT Name FROM Projects WHERE Name LIKE 'b%' OR Id = 'p-1' ORDER BY Name DESC", "Name"));
    // SELECT * gives the keys of the seeded rows, id, name and state, in their JSON order; OFFSET
    // 1 then skips Alpha.
    ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM Projects LIMIT 1 OFFSET 1");
    assertEquals(3, rs.getMetaData().getColumnCount());
    assertEquals("id", rs.getMetaData().getColumnName(1));
    assertEquals("state", rs.getMetaData().getColumnName(3));
    assertEquals(List.of("Beta"), column(rs, "name"));
    // No skip parameter reached the server, so the paging happened after the rows came back.
    assertFalse(lastRequest().contains("skip"), lastRequest());
    // TOP 1 acts like LIMIT 1, and the schema prefix information leaves the table unchanged.
    assertEquals(List.of("Alpha"), query("SELECT TOP 1 name FROM information.Projects", "name"));
  }

  @Test
  void keysOfTheRowsAreColumnsEachRowWithItsOwnValues() throws Exception {
    // Adds two projects: one with a nested _links object, and one without a state.
    server.collection("org/_apis/projects").add(new LinkedHashMap<>(Map.of("id", "p-3", "name", "Empty", "_links", Map.of("self", Map.of("href", "h")))));
    server.collection("org/_apis/projects").add(new LinkedHashMap<>(Map.of("id", "p-4", "name", "Zeta")));
    // Columns are the union of the keys of all rows, with nested keys joined by underscores. A row
    // that lacks a key reads null, so only the third project, whose href is h, has a value.
    assertEquals(Arrays.asList(null, null, "h", null), query("SELECT * FROM Projects", "_links_self_href"));
    // Project Empty has no repositories, yet the result still names its columns with projectId
    // first, and the metadata for Alpha below does the same.
    ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM [Empty].[Project].Repositories");
    assertEquals(List.of("projectId", "id"), List.of(rs.getMetaData().getColumnName(1), rs.getMetaData().getColumnName(2)));
    assertEquals(List.of("projectId", "id", "name"), column(connection.getMetaData().getColumns("Alpha", "Project", "Repositories", "%"), "COLUMN_NAME"));
  }

  @Test
  void anInListOnTheSliceColumnSlicesOverItsValues() throws Exception {
    // An IN list on ProjectId makes one request per value, with p-2 last, and joins the rows in
    // list order.
    assertEquals(List.of("AlphaRepo", "BetaRepo"), query("SELECT Name FROM Repositories WHERE ProjectId IN ('p-1', 'p-2')", "Name"));
    assertEquals("/org/p-2/_apis/git/repositories?api-version=7.1", lastRequest());
    // An OR of equalities on the same column works the same way; p-9 matches no project and adds
    // nothing.
    assertEquals(List.of("BetaRepo"), query("SELECT Name FROM Repositories WHERE ProjectId = 'p-2' OR ProjectId = 'p-9'", "Name"));
  }

  @Test
  void preparedParametersArePushedIntoTheAddressAndTheRestIsFiltered() throws Exception {
    // The bound ProjectId goes into the request path. Name <> '' has no place in the address, so
    // it is checked on the returned rows.
    PreparedStatement ps = connection.prepareStatement("SELECT Name FROM Repositories WHERE ProjectId = ? AND Name <> ''");
    ps.setString(1, "p-2");
    assertEquals(List.of("BetaRepo"), column(ps.executeQuery(), "Name"));
    assertTrue(lastRequest().startsWith("/org/p-2/_apis/git/repositories?"), lastRequest());
    // With no project given, the rows of every project are returned.
    assertEquals(List.of("AlphaRepo", "BetaRepo"), query("SELECT Name FROM Repositories", "Name"));
    // The catalog part of a bracketed name also chooses the project in the address.
    assertEquals(List.of("AlphaRepo"), query("SELECT Name FROM [Alpha].[Project].[Repositories]", "Name"));
    assertTrue(lastRequest().startsWith("/org/Alpha/_apis/git/repositories?"), lastRequest());
  }

  @Test
  void projectPropertiesFindTheProjectIdByName() throws Exception {
    // ProjectProperties are addressed by project id, so the name Alpha must first be looked up as
    // p-1.
    ResultSet rs = connection.createStatement().executeQuery("SELECT name, value FROM [Alpha].[Project].[ProjectProperties]");
    assertTrue(rs.next());
    assertEquals("System.Process Template", rs.getString(1));
    // Looking up a column by name ignores case.
    assertEquals("Agile", rs.getString("VALUE"));
    assertTrue(lastRequest().startsWith("/org/_apis/projects/p-1/properties?"), lastRequest());
    // A catalog that names no project fails with this message.
    SQLException e = assertThrows(SQLException.class, () -> query("SELECT name FROM [Gamma].[Project].[ProjectProperties]", "name"));
    assertEquals("The project Gamma was not found.", e.getMessage());
  }

  @Test
  void isValidAndConnectOnOpenTestTheConnection() throws Exception {
    // Opening is lazy by default: a wrong token is noticed only by isValid. With
    // ConnectOnOpen=true, getConnection itself fails with the server's 401.
    assertTrue(connection.isValid(5));
    DriverManager.getConnection(url(";ConnectOnOpen=true")).close();
    // replace swaps only the token in an otherwise valid URL.
    String wrong = url("").replace("PersonalAccessToken=secret", "PersonalAccessToken=wrong");
    try (Connection c = DriverManager.getConnection(wrong)) {
      assertFalse(c.isValid(5));
    }
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(wrong + ";ConnectOnOpen=true"));
    assertTrue(e.getMessage().startsWith("401 Unauthorized: TF400813"), e.getMessage());
  }

  @Test
  void subPathRowsAndUnknownTables() throws Exception {
    // SecurityNamespaceActions takes its rows from the actions array nested in each namespace.
    assertEquals(List.of("Read", "Write"), query("SELECT Name FROM SecurityNamespaceActions", "Name"));
    SQLException e = assertThrows(SQLException.class, () -> query("SELECT * FROM Projectz", "id"));
    // A misspelt table name is reported as an error instead of being treated as empty.
    assertEquals("The table Projectz was not found.", e.getMessage());
    try (Connection c = DriverManager.getConnection(url(";Catalog=Alpha"))) {
      e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM Alerts"));
      // Alerts needs more key values than Catalog supplies, and the message names the missing
      // ones.
      assertTrue(e.getMessage().contains("needs a value for each of"), e.getMessage());
    }
  }

  @Test
  void selectListDistinctLiteralsAliasesAndMissingColumns() throws Exception {
    // Both projects have the state wellFormed, so DISTINCT over (s, k, nothing) leaves a single
    // row. The literal 'x' fills k, and the unknown column nothing reads null instead of failing.
    ResultSet rs = connection.createStatement().executeQuery("SELECT DISTINCT state AS s, 'x' AS k, nothing FROM Projects ORDER BY s");
    assertEquals("s", rs.getMetaData().getColumnLabel(1));
    assertTrue(rs.next());
    assertEquals("wellFormed", rs.getString("s"));
    assertEquals("x", rs.getString("k"));
    assertNull(rs.getString("nothing"));
    assertFalse(rs.next());
  }

  /**
   * Builds a row from alternating name and value arguments, so an odd count fails on row[i + 1].
   * It then parses a SELECT around the condition and evaluates only its WHERE clause against that
   * row. The result is true, false, or null for unknown.
   */
  static Object where(String condition, String... row) throws Exception {
    ValueStore r = new ValueStore();
    for (int i = 0; i < row.length; i += 2) {
      r.setValue(row[i], row[i + 1]);
    }
    return QueryEngine.evaluate(StatementInfo.parse("SELECT * FROM T WHERE " + condition).getStatement().getWhereClause(), r);
  }

  @Test
  void conditionsCompareNumbersAsNumbersAndNullsAsUnknown() throws Exception {
    // "10" > 9 holds because both sides compare as numbers; as text, "10" sorts before "9".
    assertEquals(true, where("n > 9", "n", "10"));
    // String equality ignores case.
    assertEquals(true, where("s = 'ABC'", "s", "abc"));
    // Comparing with a null value gives unknown (null), not false.
    assertNull(where("n = 1", "n", null));
    // A missing column counts as null, so IS NULL is true and decides the OR.
    assertEquals(true, where("n IS NULL OR n = 1"));
    // NOT of unknown stays unknown.
    assertNull(where("NOT n = 1"));
    // m = 2 is false, and false AND unknown is false.
    assertEquals(false, where("n = 1 AND m = 2", "m", "3"));
    // 2 matches neither 1 nor NULL, and the NULL member makes the IN unknown.
    assertNull(where("n IN (1, NULL)", "n", "2"));
    // 2 equals 2.0 as numbers, so NOT IN is false.
    assertEquals(false, where("n NOT IN (1, 2.0)", "n", "2"));
    // _ matches b, but c differs from d, so LIKE is false and NOT LIKE is true.
    assertEquals(true, where("s NOT LIKE 'a_c%'", "s", "abd"));
  }

  @Test
  void changesCountTheAcceptedRequestsAndGiveBackTheirRows() throws Exception {
    // The INSERT counts one accepted request and returns the created row as generated keys,
    // including the id the server assigned.
    PreparedStatement insert = connection.prepareStatement("INSERT INTO Projects (Name, Description) VALUES (?, ?)");
    insert.setString(1, "Gamma");
    insert.setString(2, "new");
    assertEquals(1, insert.executeUpdate());
    ResultSet keys = insert.getGeneratedKeys();
    assertTrue(keys.next());
    String id = keys.getString("id");
    // The new project is third in the collection, after Alpha and Beta.
    assertEquals(id, server.collection("org/_apis/projects").get(2).get("id"));

    // @d is a named parameter, yet it is bound by position 1.
    PreparedStatement update = connection.prepareStatement("UPDATE Projects SET Description = @d WHERE Name LIKE 'Gam%'");
    update.setString(1, "changed");
    assertEquals(1, update.executeUpdate());
    // The WHERE on Name needs the rows to find the id, and the change itself is sent to that
    // project's own address.
    assertEquals("/org/_apis/projects/" + id + "?api-version=7.1", lastRequest());
    assertEquals("changed", server.collection("org/_apis/projects").get(2).get("description"));
    // When the WHERE gives the Id directly, exactly one request is made, with no lookup query
    // before the update.
    int before = server.requests.size();
    assertEquals(1, connection.createStatement().executeUpdate("UPDATE Projects SET Description = 'again' WHERE Id = '" + id + "'"));
    assertEquals(before + 1, server.requests.size());

    PreparedStatement delete = connection.prepareStatement("DELETE FROM Projects WHERE Id = ?");
    delete.setString(1, id);
    assertEquals(1, delete.executeUpdate());
    // Deleting by Id leaves only the two seeded projects.
    assertEquals(2, server.collection("org/_apis/projects").size());
  }

  @Test
  void writesByOtherColumnsLookUpTheRowsAndTheirAddresses() throws Exception {
    Statement st = connection.createStatement();
    // The ProjectId value goes into the address of the insert.
    assertEquals(1, st.executeUpdate("INSERT INTO Repositories (ProjectId, Name) VALUES ('p-2', 'BetaTwo')"));
    assertEquals("/org/p-2/_apis/git/repositories?api-version=7.1", lastRequest());
    // Updating by Name finds pool Spare among the rows and changes its size. String.valueOf lets
    // the stored size be either a number or text.
    assertEquals(1, st.executeUpdate("UPDATE AgentPools SET Size = 8 WHERE Name = 'Spare'"));
    assertEquals("8", String.valueOf(server.collection("org/_apis/distributedtask/pools").get(1).get("size")));
    // BetaRepo and the BetaTwo just inserted both match, so the count is 2.
    assertEquals(2, st.executeUpdate("UPDATE Repositories SET Name = 'x' WHERE Name LIKE 'Beta%'"));
    assertEquals(List.of("x", "x"), List.of(server.collection("org/Beta/_apis/git/repositories").get(0).get("name"), server.collection("org/Beta/_apis/git/repositories").get(1).get("name")));
    assertEquals(1, st.executeUpdate("DELETE FROM [Alpha].[Project].Teams WHERE Name = 'Mac'"));
    // Team ids are stored as strings but compared with numbers here. Each matched row is deleted,
    // which leaves the collection empty.
    assertEquals(2, st.executeUpdate("DELETE FROM [Alpha].[Project].Teams WHERE Id = 16 OR Id = 15"));
    assertTrue(server.collection("org/_apis/projects/Alpha/teams").isEmpty());
    int before = server.requests.size();
    // Users does not support UPDATE, and the unchanged request count shows that nothing was sent.
    SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE Users SET Name = 'b' WHERE Id = 'u'"));
    assertEquals("UPDATE is not supported by the table Users.", e.getMessage());
    assertEquals(before, server.requests.size());
  }

  @Test
  void tempTableRowsBecomeNestedFieldsOnce() throws Exception {
    Statement st = connection.createStatement();
    // A dotted column name in a temporary table describes a nested field path.
    assertEquals(1, st.executeUpdate("INSERT INTO Caps#TEMP ([versioncontrol.sourceControlType]) VALUES ('Git')"));
    // Naming the temp table as the Capabilities value embeds its row as a nested object, which
    // reads back with underscores joining the path.
    st.executeUpdate("INSERT INTO Projects (Name, Capabilities) VALUES ('Delta', 'Caps#TEMP')");
    assertEquals(List.of("Git"), query("SELECT capabilities_versioncontrol_sourceControlType FROM Projects WHERE Name = 'Delta'",
        "capabilities_versioncontrol_sourceControlType"));
    // A temp table is consumed by its first use, so naming it again fails.
    SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO Projects (Name, Capabilities) VALUES ('Epsilon', 'Caps#TEMP')"));
    assertEquals("The temporary table Caps#TEMP for Capabilities does not exist.", e.getMessage());
  }

  @Test
  void locationScriptsAreReadAsTablesAndRunAsProcedures(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
    // The script calls Query on the table named by input t, but only when the connection's
    // Organization equals org.
    Files.writeString(dir.resolve("ProjectsOf.rsd"), "<rsb:script xmlns:rsb='urn:s'>"
        + "<rsb:if attr='_connection.Organization' value='org' operator='equals'><rsb:call op='Query' table='[_input.t]'/></rsb:if></rsb:script>");
    try (Connection c = DriverManager.getConnection(url(";Location=" + dir))) {
      // t becomes the script's input, and the remaining condition on Name filters the script's
      // rows.
      assertEquals(List.of("Beta"), column(c.createStatement().executeQuery("SELECT Name FROM ProjectsOf WHERE t = 'Projects' AND Name LIKE 'B%'"), "Name"));
      // As a procedure, the same script takes t as a bound parameter and returns every row
      // unfiltered.
      PreparedStatement exec = c.prepareStatement("EXEC ProjectsOf @t = ?");
      exec.setString(1, "Projects");
      assertEquals(List.of("Alpha", "Beta"), column(exec.executeQuery(), "name"));
    }
  }

  @Test
  void locationScriptsCallScriptsAndQueriesOfTheirCatalogEachRowWithItsOwnValues(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
    // Only Alpha gets a description, so Beta must read null instead of inheriting it.
    server.collection("org/_apis/projects").get(0).put("description", "big");
    Files.writeString(dir.resolve("All.rsd"), "<rsb:script xmlns:rsb='urn:s'><rsb:call op='Query' table='Projects'/></rsb:script>");
    Files.writeString(dir.resolve("Nested.rsd"), "<rsb:script xmlns:rsb='urn:s'><rsb:call op='All.rsd'/></rsb:script>");
    // CatalogName comes from the input proj, so the query runs in that project.
    Files.writeString(dir.resolve("Repos.rsd"), "<rsb:script xmlns:rsb='urn:s'><rsb:call op='Query' table='Repositories' CatalogName='[_input.proj]'/></rsb:script>");
    try (Connection c = DriverManager.getConnection(url(";Location=" + dir))) {
      // Nested calls All.rsd, which queries Projects.
      assertEquals(Arrays.asList("big", null), column(c.createStatement().executeQuery("SELECT * FROM Nested"), "description"));
      assertEquals(List.of("BetaRepo"), column(c.createStatement().executeQuery("SELECT name FROM Repos WHERE proj = 'Beta'"), "name"));
    }
  }

  @Test
  void blobsAndClobsOfValues() throws Exception {
    Statement st = connection.createStatement();
    ResultSet rs = st.executeQuery("SELECT Name FROM Projects WHERE Id = 'p-2'");
    assertTrue(rs.next());
    // Blob positions start at 1, and asking for 4 bytes of Beta returns all of it.
    assertEquals("Beta", new String(rs.getBlob(1).getBytes(1, 4)));
    assertEquals("Be", rs.getNClob(1).getSubString(1, 2));
    // A max field size of 2 cuts the value to Be even when more bytes are asked for.
    st.setMaxFieldSize(2);
    rs = st.executeQuery("SELECT Name FROM Projects WHERE Id = 'p-2'");
    assertTrue(rs.next());
    assertEquals("Be", new String(rs.getBlob("Name").getBytes(1, 4)));
    // Zero removes the limit again.
    st.setMaxFieldSize(0);
    rs = st.executeQuery("SELECT Name FROM Projects WHERE Id = 'p-2'");
    assertTrue(rs.next());
    assertEquals("Beta", new String(rs.getBytes(1)));
    assertEquals("Beta", new String(rs.getBinaryStream("Name").readAllBytes()));
    // The character stream starts at the first character, B.
    assertEquals('B', rs.getCharacterStream(1).read());
  }
}
