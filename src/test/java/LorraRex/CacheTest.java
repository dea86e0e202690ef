/*
 * Runs the driver end to end against a cache database. Rows the driver reads are written into the
 * cache, later changes through the driver are merged there, and with Offline=true queries are
 * answered from the cache after the server has stopped. The parameterized test repeats this for H2
 * and both server databases, dropping its tables first so earlier runs leave nothing behind. The
 * other tests call a dialect's transfer, DuplicateRowUpdater and NumericValueCaster directly to
 * check rollback, parameter binding and numeric casts.
 */
package LorraRex;

import azuredevops.AzureDevOpsStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Caching into H2, and into the MariaDB and PostgreSQL servers that .ci/run starts on this
 * machine, each with a database and user named cache.
 */
class CacheTest {
  static final String MARIADB = "jdbc:mariadb://localhost:3306/cache?user=cache&password=cache";
  static final String POSTGRESQL = "jdbc:postgresql://localhost:5432/cache?user=cache&password=cache";

  /** A connection of the driver with the cache database, whose dialect is the cache's. */
  static Connection withCache(String cacheUrl) throws SQLException {
    // These connections name no URL or edition; the tests use them only to reach the cache
    // dialect.
    return DriverManager.getConnection("jdbc:azuredevops:Organization=org;AuthScheme=Basic;PersonalAccessToken=x;CacheConnection='" + cacheUrl + "'");
  }

  static void drop(Connection cache, String table) throws SQLException {
    // Uses the cache's own identifier quote string so the same DROP works whichever database the
    // cache is.
    String q = cache.getMetaData().getIdentifierQuoteString();
    cache.createStatement().execute("DROP TABLE IF EXISTS " + q + table + q);
  }

  @ParameterizedTest
  @ValueSource(strings = {"jdbc:h2:mem:cache;DB_CLOSE_DELAY=-1", MARIADB, POSTGRESQL})
  void selectedRowsAreCopiedAndMergedIntoTheCacheAndReadOffline(String cacheUrl) throws Exception {
    // The first %d is the id, and the second becomes the last digit of the seconds, so item 2 is
    // created at second 12.
    String item = "{\"id\":%d,\"fields\":{\"System.WorkItemType\":\"Task\",\"System.CreatedDate\":\"2024-03-05T08:09:1%d.123Z\"}}";
    AzureDevOpsStandIn server = AzureDevOpsStandIn.start(0, "me", "secret",
        "{\"org/_apis/projects\":[{\"id\":\"p-1\",\"name\":\"Alpha\",\"description\":\"" + "d".repeat(87) + "\"},{\"id\":\"p-2\",\"name\":\"Beta\"}],"
        + "\"org/Alpha/_apis/git/repositories\":[{\"id\":\"r-1\",\"name\":\"web\"}],\"org/Beta/_apis/git/repositories\":[{\"id\":\"r-2\",\"name\":\"api\"}],"
        + "\"org/Alpha/_apis/wit/workitems\":[" + String.format(item, 1, 1) + "," + String.format(item, 2, 2) + "],\"org/Beta/_apis/wit/workitems\":[" + String.format(item, 3, 3) + "]}");
    String url = "jdbc:azuredevops:AzureDevOpsEdition=AzureDevOps OnPremise;AuthScheme=Basic;URL=http://localhost:" + server.port()
        + "/;Organization=org;User=me;PersonalAccessToken=secret;CacheConnection='" + cacheUrl + "'";
    try (Connection cache = DriverManager.getConnection(cacheUrl)) {
      // Drops every table this test caches, so rows from an earlier run cannot satisfy the
      // assertions.
      for (String table : new String[]{"Projects", "Repositories", "WorkItems", "WorkItemIds"}) {
        drop(cache, table);
      }
      String q = cache.getMetaData().getIdentifierQuoteString();
      try (Connection c = DriverManager.getConnection(url + ";AutoCache=true")) {
        assertEquals(List.of("Alpha", "Beta"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT Id, Name FROM Projects"), "Name"));
        // The query selected only Id and Name, yet the cache already holds Alpha's full
        // description, so every column is copied.
        assertEquals(List.of("d".repeat(87)), QueryEngineTest.column(cache.createStatement().executeQuery("SELECT * FROM " + q + "Projects" + q + " WHERE " + q + "name" + q + " = 'Alpha'"), "description"));
        c.createStatement().executeQuery("SELECT * FROM Repositories").close();
        // Running the query twice checks that it still returns the same ids once its rows are in
        // the cache.
        for (int i = 0; i < 2; i++) {
          assertEquals(List.of("1", "2"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT Id, CreatedDate FROM [Alpha].[Project].WorkItems"), "Id"));
        }
        // The second cached row's CreatedDate reads back in the cache's own timestamp text, with a
        // space between date and time and item 2's seconds.
        assertTrue(QueryEngineTest.column(cache.createStatement().executeQuery("SELECT * FROM " + q + "WorkItems" + q), "CreatedDate").get(1).startsWith("2024-03-05 08:09:12"));
        // Beta's ids join Alpha's in the keyless WorkItemIds; offline, Alpha's items are still read through them.
        assertEquals(List.of("3"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT Id FROM [Beta].[Project].WorkItems"), "Id"));
        // Repeated reads of Projects still leave one cached row per project.
        assertEquals(List.of("Alpha", "Beta"), QueryEngineTest.column(cache.createStatement().executeQuery("SELECT * FROM " + q + "Projects" + q + " ORDER BY " + q + "name" + q), "name"));
        ResultSet keys = cache.getMetaData().getPrimaryKeys(null, null, "Projects");
        assertTrue(keys.next());
        assertEquals("id", keys.getString("COLUMN_NAME").toLowerCase());
        // The key is on id. MariaDB names it PRIMARY; the other databases keep the driver's pk_
        // name made of two groups of eight hex digits.
        assertTrue(keys.getString("PK_NAME").matches(cacheUrl.startsWith("jdbc:mariadb") ? "PRIMARY" : "(?i)pk_[0-9a-f]{8}_[0-9a-f]{8}"), keys.getString("PK_NAME"));

        assertEquals(1, c.createStatement().executeUpdate("UPDATE Projects SET Name = 'Gamma' WHERE Id = 'p-2'"));
        c.createStatement().executeUpdate("INSERT INTO Projects (Name, Description) VALUES ('Delta', 'new')");
        // The changes reach the cache only on this next SELECT. The result shows Beta renamed in
        // place to Gamma, and Delta added.
        c.createStatement().executeQuery("SELECT * FROM Projects").close();
        ResultSet cached = cache.createStatement().executeQuery("SELECT * FROM " + q + "Projects" + q + " ORDER BY " + q + "name" + q);
        assertEquals(List.of("Alpha", "Delta", "Gamma"), QueryEngineTest.column(cached, "name"));
        assertEquals(List.of("new"), QueryEngineTest.column(cache.createStatement().executeQuery("SELECT * FROM " + q + "Projects" + q + " WHERE " + q + "name" + q + " = 'Delta'"), "description"));
      }
      // Port 1 leaves the cache unreachable, yet the read still returns the server's three
      // projects.
      try (Connection c = DriverManager.getConnection(url.replace(cacheUrl, "jdbc:postgresql://localhost:1/none"))) {
        assertEquals(3, QueryEngineTest.column(c.createStatement().executeQuery("SELECT * FROM Projects"), "id").size());
      }
      // Once the server is stopped, every answer below has to come from the cache.
      server.stop();
      try (Connection c = DriverManager.getConnection(url + ";Offline=true")) {
        assertEquals(List.of("Gamma"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT Name FROM Projects WHERE Name LIKE 'G%'"), "Name"));
        // Ordered by name descending, web comes before api, giving the project ids p-1 then p-2.
        assertEquals(List.of("p-1", "p-2"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT * FROM Repositories ORDER BY name DESC"), "projectId"));
        assertEquals(List.of("1", "2"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT * FROM [Alpha].[Project].WorkItems"), "Id"));
        assertEquals(List.of("3"), QueryEngineTest.column(c.createStatement().executeQuery("SELECT Id FROM [Beta].[Project].WorkItems"), "Id"));
        // Teams was never read while caching, so offline the error names the missing table.
        SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM Teams"));
        assertTrue(e.getMessage().contains("Teams"), e.getMessage());
      }
    }
  }

  @Test
  void aFailedCopyIsRolledBack() throws Exception {
    try (Connection cache = DriverManager.getConnection("jdbc:h2:mem:rollback;DB_CLOSE_DELAY=-1");
         Connection c = withCache("jdbc:h2:mem:rollback;DB_CLOSE_DELAY=-1")) {
      SqlDialect dialect = ((ConnectionInfo) c).getCache();
      ColumnMeta id = new ColumnMeta.Builder().setName("id").setKey(true).build();
      ColumnMeta name = new ColumnMeta.Builder().setName("name").build();
      ResultTable rows = new ResultTable(new ColumnMeta[]{id, name}, (ConnectionContext) null);
      rows.addRow(new Object[]{"1", "a"});
      rows.addRow(new Object[]{null, "b"});
      TransferConfig config = new TransferConfig();
      // With safeMode, the second row's null key makes transfer fail.
      config.safeMode = true;
      assertThrows(Exception.class, () -> dialect.transfer(rows, TableName.builder(null, null, "t").build(), config));
      // Table t exists but is empty, so the first row was rolled back with the failed copy.
      assertEquals(List.of(), QueryEngineTest.column(cache.createStatement().executeQuery("SELECT * FROM \"t\""), "name"));
    }
  }

  @Test
  void updatesBindEachParameterFromItsOwnColumn() throws Exception {
    try (Connection cache = DriverManager.getConnection(POSTGRESQL); Connection c = withCache(POSTGRESQL)) {
      drop(cache, "sizes");
      // Starts from one row, id 7 with size 1, so each update below can be read back as a single
      // value.
      cache.createStatement().execute("CREATE TABLE sizes (id INTEGER PRIMARY KEY, name VARCHAR(10), size INTEGER)");
      cache.createStatement().execute("INSERT INTO sizes VALUES (7, 'a', 1)");
      SqlDialect dialect = ((ConnectionInfo) c).getCache();
      ColumnMeta name = new ColumnMeta.Builder().setName("name").build();
      ColumnMeta size = new ColumnMeta("sizes", "sizes", "size", "size", Types.INTEGER, 10);
      ColumnMeta id = new ColumnMeta.Builder().setName("id").setKey(true).build();
      id.dataType = Types.INTEGER;
      ResultTable rows = new ResultTable(new ColumnMeta[]{name, size, id}, (ConnectionContext) null);
      rows.addRow(new Object[]{"ignored", "5", "7"});
      TransferResult result = new DuplicateRowUpdater(new TransferSource(dialect), null, 0)
          .transferRows(rows, TableName.builder(null, null, "sizes").build(), new ColumnMeta[]{name, size, id}, new Integer[]{-1, 1, 2}, new TransferConfig());
      assertEquals(1, result.rowCount);
      assertEquals(List.of("5"), QueryEngineTest.column(cache.createStatement().executeQuery("SELECT size FROM sizes"), "size"));
      ResultTable fewer = new ResultTable(new ColumnMeta[]{size, id}, (ConnectionContext) null);
      fewer.addRow(new Object[]{"6", "7"});
      // A row carrying only size and id, mapped by {1, 2}, sets the same row's size to 6.
      assertEquals(1, new DuplicateRowUpdater(new TransferSource(dialect), null, 0)
          .transferRows(fewer, TableName.builder(null, null, "sizes").build(), new ColumnMeta[]{name, size, id}, new Integer[]{1, 2}, new TransferConfig()).rowCount);
      assertEquals(List.of("6"), QueryEngineTest.column(cache.createStatement().executeQuery("SELECT size FROM sizes"), "size"));
    }
  }

  @Test
  void numbersAreCastToTheirColumnType() throws Exception {
    // Text that cannot be parsed gives 0 for INTEGER but null for DECIMAL. A String sent to the
    // REAL caster fails with the type-mismatch message.
    assertEquals(42, new NumericValueCaster(Types.INTEGER).cast("42", new TransferConfig()));
    assertEquals(0, new NumericValueCaster(Types.INTEGER).cast("n/a", new TransferConfig()));
    assertNull(new NumericValueCaster(Types.DECIMAL).cast("n/a", new TransferConfig()));
    ProcessingException e = assertThrows(ProcessingException.class, () -> new NumericValueCaster(Types.REAL).cast("1.5", new TransferConfig()));
    assertEquals("The column type() is not the same as the object type(java.lang.String)", e.getMessage());
  }
}
