/*
 * Checks how the driver picks and drives an SQL dialect for the cache target named in
 * CacheConnection. CacheDriver is cachetarget.CacheTargetDriver, whose static statements list the
 * tests read to see the SQL sent to the target. One test runs driver statements with AutoCache on
 * and then reads the target's H2 database directly. The others take the dialect from
 * ConnectionInfo.getCache and call its transfer, translate, typeOf or helper methods. Because
 * statements is static and shared, tests clear it before the calls they inspect.
 */
package LorraRex;

import azuredevops.AzureDevOpsStandIn;
import cachetarget.CacheTargetDriver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Caching into the targets the cache target stand-in serves over in-memory H2 databases.
 */
class CacheTargetsTest {
  /**
   * CacheConnection is wrapped in single quotes so the semicolons inside target URLs, as in
   * ntz;version=3.4.1, stay within that one property.
   */
  static Connection withCache(String cacheUrl) throws SQLException {
    return DriverManager.getConnection("jdbc:azuredevops:Organization=org;AuthScheme=Basic;PersonalAccessToken=x;CacheDriver=cachetarget.CacheTargetDriver;CacheConnection='"
        + cacheUrl + "'");
  }

  /**
   * The connection the driver returns is itself a ConnectionInfo, so a plain cast reaches its
   * cache dialect.
   */
  static SqlDialect dialect(Connection c) throws ProcessingException {
    return ((ConnectionInfo) c).getCache();
  }

  /**
   * Exact, case-sensitive match against the type names the dialect lists.
   */
  static boolean offers(SqlDialect dialect, String typeName) {
    return dialect.dataTypes.stream().anyMatch(t -> typeName.equals(((DataTypeInfo) t).typeName));
  }

  @ParameterizedTest
  @ValueSource(strings = {"databricks", "googlebigquery", "salesforce"})
  void eachTargetHoldsTheMergedRowsAndTheirNewColumn(String target) throws Exception {
    AzureDevOpsStandIn server = AzureDevOpsStandIn.start(0, "me", "secret",
        "{\"org/_apis/projects\":[{\"id\":\"p-1\",\"name\":\"Alpha\"},{\"id\":\"p-2\",\"name\":\"Beta\"}]}");
    // Clears entries left in the static list by earlier tests before this run is inspected.
    CacheTargetDriver.statements.clear();
    try (Connection c = DriverManager.getConnection("jdbc:azuredevops:AzureDevOpsEdition=AzureDevOps OnPremise;AuthScheme=Basic;URL=http://localhost:" + server.port()
        + "/;Organization=org;User=me;PersonalAccessToken=secret;AutoCache=true;CacheDriver=cachetarget.CacheTargetDriver;CacheConnection='jdbc:" + target + ":" + target + "'")) {
      // The first SELECT caches Alpha and Beta. The UPDATE and INSERT change the server, and the
      // second SELECT merges those changes, so Beta becomes Gamma and Delta is added.
      c.createStatement().executeQuery("SELECT * FROM Projects").close();
      c.createStatement().executeUpdate("UPDATE Projects SET Name = 'Gamma' WHERE Id = 'p-2'");
      c.createStatement().executeUpdate("INSERT INTO Projects (Name, Description) VALUES ('Delta', 'new')");
      c.createStatement().executeQuery("SELECT * FROM Projects").close();
    } finally {
      // Stopped in finally so a failed statement does not leave the server running.
      server.stop();
    }
    try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + target + ";DB_CLOSE_DELAY=-1")) {
      // The H2 database carries the target's name, and its cached column names are lower case, so
      // they are quoted.
      assertEquals(List.of("Alpha", "Delta", "Gamma"), QueryEngineTest.column(h2.createStatement().executeQuery("SELECT * FROM \"Projects\" ORDER BY \"name\""), "name"));
      assertEquals(List.of("new"), QueryEngineTest.column(h2.createStatement().executeQuery("SELECT * FROM \"Projects\" WHERE \"description\" IS NOT NULL"), "description"));
    }
    // The first caching run saw projects without a description, so the merge has to add that
    // column. This target does it with ALTER TABLE.
    if (target.equals("databricks")) {
      assertTrue(CacheTargetDriver.statements.contains("ALTER TABLE \"Projects\" ADD COLUMN (\"description\" VARCHAR)"), CacheTargetDriver.statements.toString());
    }
    // This target copies through a temp table created LIKE the cached one inside NativeQuery.
    if (target.equals("googlebigquery")) {
      assertTrue(CacheTargetDriver.statements.contains("SELECT * FROM NativeQuery('CREATE TABLE \"Projects_acme_d_temp\" LIKE \"Projects\"')"), CacheTargetDriver.statements.toString());
    }
  }

  @Test
  void theTargetChoosesTheDialect() throws Exception {
    try (Connection cds = withCache("jdbc:cds:kinds"); Connection dynamics = withCache("jdbc:dynamics365:kinds");
         Connection salesforce = withCache("jdbc:salesforce:kinds"); Connection sybase = withCache("jdbc:sybase:kinds")) {
      // The scheme of CacheConnection alone decides which dialect class is used.
      assertTrue(dialect(cds) instanceof CdsDriver);
      assertTrue(dialect(dynamics) instanceof Dynamics365Connector);
      assertTrue(dialect(salesforce) instanceof SqlTypeCatalog && offers(dialect(salesforce), "UUID"));
      assertTrue(dialect(sybase) instanceof SybaseDialect && offers(dialect(sybase), "TINYINT"));
      // TINYINT is listed among this dialect's types, yet Types.TINYINT maps to some other type
      // name.
      assertNotEquals("TINYINT", dialect(sybase).typeOf(Types.TINYINT).typeName);
    }
  }

  @Test
  void databricksOffersTimestampNtzFromVersion34OrOnAWarehouse() throws Exception {
    try (Connection modern = withCache("jdbc:databricks:ntz;version=3.4.1"); Connection warehouse = withCache("jdbc:databricks:ntz;httpPath=/sql/1.0/warehouses/w1");
         Connection old = withCache("jdbc:databricks:ntz;version=3.3.0")) {
      // TIMESTAMP_NTZ is offered from version 3.4 on or when httpPath names a warehouse, but not
      // for version 3.3.0.
      assertTrue(offers(dialect(modern), "TIMESTAMP_NTZ"));
      assertTrue(offers(dialect(warehouse), "TIMESTAMP_NTZ"));
      assertFalse(offers(dialect(old), "TIMESTAMP_NTZ"));
      CreateTableStatement create = new CreateTableStatement(null);
      create.setTable(TableName.builder(null, null, "t").build());
      create.setTableType("TEMP");
      ColumnDataType id = new ColumnDataType();
      id.columnName = "id";
      id.sqlType = "INT";
      create.getDefinitions().add(id);
      // A TEMP table definition translates to a plain CREATE TABLE with no temporary keyword.
      assertEquals("CREATE TABLE \"t\" (\"id\" INT)", dialect(old).translate(create));

      ResultTable rows = new ResultTable(new ColumnMeta[]{new ColumnMeta.Builder().setName("notes").build()}, (ConnectionContext) null);
      rows.addRow(new Object[]{"long text"});
      TransferConfig config = new TransferConfig();
      config.lobColumns = new Object[]{"notes"};
      // With notes marked as a LOB column the single row still transfers, and insertMode reads 0
      // afterwards.
      assertEquals(1, dialect(old).transfer(rows, TableName.builder(null, null, "lobs").build(), config).rowCount);
      assertEquals(0, config.insertMode);
    }
  }

  @Test
  void datesAreCachedAsEachTargetsTimestampType() throws Exception {
    // Each pair holds a cache URL and the timestamp type its CREATE must use; the two databricks
    // versions differ only in TIMESTAMP_NTZ support.
    String[][] targets = {{"databricks:d33;version=3.3.0", "TIMESTAMP"}, {"databricks:d34;version=3.4.1", "TIMESTAMP_NTZ"},
        {"googlebigquery:bq", "DATETIME"}, {"salesforce:sf", "TIMESTAMP"}};
    for (String[] target : targets) {
      try (Connection c = withCache("jdbc:" + target[0])) {
        ResultTable rows = new ResultTable(new ColumnMeta[]{new ColumnMeta("t", "t", "created", "created", Types.TIMESTAMP, 0)}, (ConnectionContext) null);
        rows.addRow(new Object[]{"2024-03-05T08:09:10.123Z"});
        CacheTargetDriver.statements.clear();
        assertEquals(1, dialect(c).transfer(rows, TableName.builder(null, null, "dates").build(), new TransferConfig()).rowCount);
        // The second-to-last recorded statement is the one expected to define the columns.
        assertTrue(CacheTargetDriver.statements.get(CacheTargetDriver.statements.size() - 2).contains("\"created\" " + target[1]), CacheTargetDriver.statements.toString());
        // The regex removes everything through the colon and from the first semicolon on. For
        // example, databricks:d33;version=3.3.0 becomes d33, the H2 database this target writes
        // to.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + target[0].replaceAll(".*:|;.*", "") + ";DB_CLOSE_DELAY=-1")) {
          ResultSet rs = h2.createStatement().executeQuery("SELECT \"created\" FROM \"dates\"");
          assertTrue(rs.next());
          assertEquals(Types.TIMESTAMP, rs.getMetaData().getColumnType(1));
          // The ISO text ending in Z is stored as a TIMESTAMP that reads back as the same instant.
          assertEquals(Instant.parse("2024-03-05T08:09:10.123Z"), rs.getTimestamp(1).toInstant());
        }
      }
    }
  }

  @Test
  void mySqlDialectQuotesNamesAndItsKeyClause() throws Exception {
    MySqlDialect mysql = new MySqlDialect();
    // With a quote as the second argument, an embedded quote is doubled. With an empty one, the
    // text comes back unchanged.
    assertEquals("a\"\"b", mysql.escapeString("a\"b", "\"", "\""));
    assertEquals("a\"b", mysql.escapeString("a\"b", "", "\""));
    ParameterList<ColumnDataType> columns = new ParameterList<>();
    for (String name : new String[]{"Id", "Rev", "Name"}) {
      ColumnDataType column = new ColumnDataType();
      column.columnName = name;
      column.primaryKey = !name.equals("Name");
      columns.add(column);
    }
    // Key columns are joined in list order with ENABLED appended, and Name is left out. With no
    // key column the result is null.
    assertEquals("PRIMARY KEY(\"Id\", \"Rev\") ENABLED", mysql.buildPrimaryKeyClause(columns));
    columns.forEach(column -> column.primaryKey = false);
    assertNull(mysql.buildPrimaryKeyClause(columns));
  }

  @Test
  void bigQueryNeedsBothTableNamesForATempTable() {
    GoogleBigQueryDialect bigQuery = new GoogleBigQueryDialect(new ConnectionContext(null, null));
    Exception e = assertThrows(Exception.class, () -> bigQuery.createTempTable(TableName.builder(null, null, null).build(),
        TableName.builder(null, null, "t_temp").build(), false, new TransferConfig()));
    // A null original table name is enough to fail with this message.
    assertEquals("Lack of the original table name or temp table name.", e.getMessage());
  }
}
