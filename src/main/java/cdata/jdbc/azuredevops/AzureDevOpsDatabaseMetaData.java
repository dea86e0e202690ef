/*
 * Answers JDBC metadata calls by building in-memory result sets: each listing gathers rows as
 * Vectors and passes them, with column names, to result(), which types the columns named in
 * NUMBERS as INTEGER and all others as VARCHAR. Listings chain: schemas() feeds tables(), which
 * feeds getTables, getColumns and getPrimaryKeys, each stage querying MetadataHelper with
 * name/value pairs and filtering rows with matches(). Procedure listings combine the .rsd files of
 * the folder in the _defaultlocation property with the names read from procedures.tsv. Most
 * capability answers are fixed constants, and the listings with no source throw
 * SQLFeatureNotSupportedException.
 */
package cdata.jdbc.azuredevops;

import LorraRex.AzureDevOpsDriver;
import LorraRex.ColumnDefinitions;
import LorraRex.ColumnMeta;
import LorraRex.ColumnReference;
import LorraRex.ColumnSpec;
import LorraRex.ConnectionPropertyProvider;
import LorraRex.ConnectionUtil;
import LorraRex.ErrorFactory;
import LorraRex.MetadataHelper;
import LorraRex.MetadataRepository;
import LorraRex.ProcedureParser;
import LorraRex.ProcessingException;
import LorraRex.ProductRegistry;
import LorraRex.ProjectCatalogs;
import LorraRex.QueryEngine;
import LorraRex.RepositoryCatalog;
import LorraRex.ResultRow;
import LorraRex.SchemaInfo;
import LorraRex.SchemasCursorBuilder;
import LorraRex.SelectQuery;
import LorraRex.SelectStatement;
import LorraRex.SqlTypes;
import LorraRex.StringUtil;
import LorraRex.TableName;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The metadata of the connection. Catalogs are the projects (ProjectCatalogs); the schemas of a
 * catalog are those RepositoryCatalog lists (with no catalog, Information first); tables and
 * columns are what the handlers MetadataOperation chooses list (ListViews in detail, ListColumns,
 * else the table's known columns); procedures are the scripts of the Location folder and those
 * of procedures.tsv, with their inputs and outputs. Name patterns (% and _) are matched on the
 * rows, ignoring case.
 */
public class AzureDevOpsDatabaseMetaData implements DatabaseMetaData {
  /**
   * Any column named here gets an INTEGER type in result(); any other is VARCHAR. KEY_SEQ is
   * listed, so getPrimaryKeys gives sequence numbers as integers, while PK_NAME is not and comes
   * out as VARCHAR.
   */
  private static final List<String> NUMBERS = Arrays.asList("DATA_TYPE", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
      "NUM_PREC_RADIX", "NULLABLE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
      "SOURCE_DATA_TYPE", "PROCEDURE_TYPE", "COLUMN_TYPE", "PRECISION", "LENGTH", "RADIX", "KEY_SEQ");
  private final AzureDevOpsConnection connection;
  /**
   * Created only to report the driver's major and minor version numbers.
   */
  private final AzureDevOpsDriver driver;

  public AzureDevOpsDatabaseMetaData(AzureDevOpsConnection connection) throws SQLException {
    this.connection = connection;
    this.driver = new AzureDevOpsDriver();
  }

  /** A result set of the rows, each a Vector of values for the named columns. */
  private static ResultSet result(Vector rows, String... columns) throws SQLException {
    // Every column is declared with size 255, and each row's values must line up with the column
    // names by position.
    ColumnSpec[] specs = new ColumnSpec[columns.length];
    for (int i = 0; i < columns.length; i++) {
      specs[i] = new ColumnSpec(columns[i], 255, NUMBERS.contains(columns[i]) ? Types.INTEGER : Types.VARCHAR);
    }
    return new AzureDevOpsResultSet(null, ColumnDefinitions.buildColumnTable(specs, rows, null), 0);
  }

  private static Vector<Object> row(Object... values) {
    // Values keep their argument order, which must match the order of the names given to result().
    return new Vector<Object>(Arrays.asList(values));
  }

  /** Whether the name matches a JDBC pattern (% any text, _ one character; null matches all), ignoring case. */
  private static boolean matches(String pattern, String name) {
    // A null pattern returns true before the name is checked, so even a null name matches it.
    if (pattern == null) {
      return true;
    }
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      // Only % and _ become wildcards; every other character is quoted, so a dot or bracket in a
      // pattern matches itself. For example, "Work_tem%" matches "WorkItems" as "Work" + "I" +
      // "tem" + "s".
      regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
    }
    // DOTALL lets % span line breaks, and matches() requires the whole name to fit the pattern;
    // with a non-null pattern, a null name never matches.
    return name != null && Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
  }

  /** The rows of a metadata operation on a catalog, schema and table, by the handler MetadataOperation chooses. */
  private ResultRow[] list(String operation, String catalog, String schema, String table) throws ProcessingException {
    // Name/value pairs: the table goes in under both "table" and "TableName", and the same array
    // both chooses the handler and serves as its input.
    String[] input = {"operationname", operation, "CatalogName", catalog, "SchemaName", schema, "table", table, "TableName", table, "Detailed", "true"};
    return MetadataHelper.list(connection, MetadataHelper.handlerFor(connection, null, input), input);
  }

  /** The catalog and name of each schema of the catalog (of all, when null) that matches the pattern. */
  private List<String[]> schemas(String catalog, String schemaPattern) throws ProcessingException {
    // Insertion order is kept, so with no catalog the default catalog and its Information schema
    // come before those the repository returns.
    LinkedHashMap<String, MetadataRepository> catalogs = new LinkedHashMap<String, MetadataRepository>();
    if (catalog == null) {
      // The default catalog's name comes from CustomizedDefaultCatalogName; if that is unset, the
      // key is null, which LinkedHashMap allows.
      catalogs.put(connection.getProperty("CustomizedDefaultCatalogName"), new MetadataRepository());
      catalogs.get(connection.getProperty("CustomizedDefaultCatalogName")).schemas.add(new SchemaInfo("Information"));
    }
    // A pattern containing % or _ is not sent to the repository (null asks for all) and is
    // filtered later by matches(); a plain name narrows the request. "Ana%" sends null,
    // "Analytics" sends "Analytics", and "My_Schema" also counts as a pattern.
    String plain = schemaPattern == null || schemaPattern.matches(".*[%_].*") ? null : schemaPattern;
    for (ResultRow r : MetadataHelper.list(connection, new RepositoryCatalog(), "CatalogName", catalog, "SchemaName", plain)) {
      // Rows are grouped by BaseCatalogName; when that equals the default catalog's key, its
      // schemas are appended after Information.
      catalogs.computeIfAbsent(r.getValue("BaseCatalogName"), k -> new MetadataRepository()).schemas.add(new SchemaInfo(r.getValue("BaseSchemaName")));
    }
    ArrayList<String[]> found = new ArrayList<String[]>();
    try {
      for (Map.Entry<String, MetadataRepository> c : catalogs.entrySet()) {
        // The cursor has a single SCHEMA_NAME column, which is why the loop reads index 0.
        SelectStatement names = new SchemasCursorBuilder(c.getValue(), new ColumnMeta[]{new ColumnMeta(null, null, "SCHEMA_NAME", null, Types.VARCHAR, 2000)}).getSchemas();
        while (names.next()) {
          // Filtering uses the original pattern, so even a plain name sent to the repository is
          // checked again here.
          if (matches(schemaPattern, names.getString(0))) {
            found.add(new String[]{c.getKey(), names.getString(0)});
          }
        }
      }
    } catch (Exception e) {
      // Any failure while walking the cursors is wrapped by ErrorFactory, so callers only handle
      // ProcessingException.
      throw ErrorFactory.wrap(e);
    }
    return found;
  }

  /** The tables of the schemas that match the patterns: catalog, schema and their ListViews row. */
  private List<Object[]> tables(String catalog, String schemaPattern, String tablePattern) throws ProcessingException {
    ArrayList<Object[]> found = new ArrayList<Object[]>();
    for (String[] schema : schemas(catalog, schemaPattern)) {
      // ListViews is asked for all views (table null); the pattern is applied afterwards with
      // matches().
      for (ResultRow table : list("ListViews", schema[0], schema[1], null)) {
        if (matches(tablePattern, table.getValue("TableName"))) {
          // The whole ListViews row is kept so that callers can read TableType and the description
          // fields.
          found.add(new Object[]{schema[0], schema[1], table});
        }
      }
    }
    return found;
  }

  public ResultSet getCatalogs() throws SQLException {
    try {
      Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
      for (ResultRow r : MetadataHelper.list(connection, new ProjectCatalogs())) {
        rows.add(row(r.getValue("BaseCatalogName")));
      }
      return result(rows, "TABLE_CAT");
    } catch (ProcessingException e) {
      throw ConnectionUtil.toSQLException(e);
    }
  }

  public ResultSet getSchemas() throws SQLException {
    // Null catalog and pattern list every schema, with Information under the default catalog
    // first.
    return getSchemas(null, null);
  }

  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    try {
      Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
      for (String[] schema : schemas(catalog, schemaPattern)) {
        // The schema comes first, matching the column order TABLE_SCHEM, TABLE_CATALOG.
        rows.add(row(schema[1], schema[0]));
      }
      return result(rows, "TABLE_SCHEM", "TABLE_CATALOG");
    } catch (ProcessingException e) {
      throw ConnectionUtil.toSQLException(e);
    }
  }

  public ResultSet getTableTypes() throws SQLException {
    return result(new Vector<Object>(Arrays.asList(row("TABLE"), row("VIEW"))), "TABLE_TYPE");
  }

  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    try {
      Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
      for (Object[] t : tables(catalog, schemaPattern, tableNamePattern)) {
        ResultRow table = (ResultRow) t[2];
        // TableType is upper-cased, but the requested types are compared as given, so "VIEW"
        // matches a view and "view" matches nothing; null types keep every table.
        if (types == null || Arrays.asList(types).contains(table.getValue("TableType").toUpperCase())) {
          rows.add(row(t[0], t[1], table.getValue("TableName"), table.getValue("TableType"),
              table.getValue("description") != null ? table.getValue("description") : table.getValue("desc"), null, null, null, null, null));
        }
      }
      return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
          "SELF_REFERENCING_COL_NAME", "REF_GENERATION");
    } catch (ProcessingException e) {
      throw ConnectionUtil.toSQLException(e);
    }
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    try {
      Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
      for (Object[] t : tables(catalog, schemaPattern, tableNamePattern)) {
        String table = ((ResultRow) t[2]).getValue("TableName");
        ArrayList<Object[]> columns = new ArrayList<Object[]>();
        for (ResultRow c : list("ListColumns", (String) t[0], (String) t[1], table)) {
          // DataType must be a decimal java.sql.Types code; Integer.parseInt throws
          // NumberFormatException on other text.
          columns.add(new Object[]{c.getValue("ColumnName"), Integer.parseInt(c.getValue("DataType")), c.getValue("description")});
        }
        // Only when ListColumns gives no rows are the columns found by reading the table.
        if (columns.isEmpty()) {
          for (ColumnMeta c : firstPageColumns((String) t[0], (String) t[1], table)) {
            columns.add(new Object[]{c.getName(), c.getDataType(), c.getAttribute("description")});
          }
        }
        for (int i = 0; i < columns.size(); i++) {
          Object[] c = columns.get(i);
          // The ordinal counts all of the table's columns, not just the matches: with Id, Title
          // and State and the pattern "State", ORDINAL_POSITION is 3.
          if (matches(columnNamePattern, (String) c[0])) {
            // Size is fixed at 2000, radix at 10, and every column is reported nullable.
            rows.add(row(t[0], t[1], table, c[0], c[1], SqlTypes.typeName((Integer) c[1]), 2000, null, null, 10, columnNullable, c[2],
                null, null, null, 2000, i + 1, "YES", null, null, null, null, "NO", "NO"));
          }
        }
      }
      return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
          "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE",
          "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA",
          "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN");
    } catch (ProcessingException e) {
      throw ConnectionUtil.toSQLException(e);
    }
  }

  /**
   * The columns of a table without a column file: those of SELECT * on its first page (its
   * known columns and the keys of its rows), or its known columns when it cannot be read so.
   */
  private Iterable<ColumnMeta> firstPageColumns(String catalog, String schema, String table) throws ProcessingException {
    SelectQuery select = new SelectQuery(null);
    select.setTable(TableName.builder(catalog, schema, table).build());
    select.getColumns().add(new ColumnReference(null, "*"));
    // A real request is made: SELECT * limited to 100 rows, whose result metadata supplies the
    // columns.
    select.setLimit(100);
    try {
      return Arrays.asList(new QueryEngine(connection).execute(select).getColumns());
    } catch (ProcessingException e) {
      // Only ProcessingException leads to the known columns; any other exception propagates.
      return MetadataHelper.getColumns(connection, catalog, schema, table).getColumns();
    }
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    // Catalog and schema are ignored; every procedure is listed without them, and its name doubles
    // as SPECIFIC_NAME.
    for (String name : procedures(procedureNamePattern).keySet()) {
      rows.add(row(null, null, name, null, null, null, null, procedureReturnsResult, name));
    }
    return result(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS",
        "PROCEDURE_TYPE", "SPECIFIC_NAME");
  }

  /** The procedures whose names match: the scripts of the Location folder (by their file), then those of procedures.tsv (no file). */
  private LinkedHashMap<String, File> procedures(String pattern) {
    LinkedHashMap<String, File> found = new LinkedHashMap<String, File>();
    Vector folder = new ConnectionPropertyProvider(connection).getValues("_defaultlocation");
    // Only the first value of _defaultlocation is used; listFiles gives null for a path that is
    // not a readable directory, which leaves no scripts, and the ".rsd" test is case-sensitive.
    File[] scripts = folder == null ? null : new File((String) folder.get(0)).listFiles((dir, name) -> name.endsWith(".rsd"));
    for (File script : scripts == null ? new File[0] : scripts) {
      // The four-character ".rsd" suffix is removed: "GetBuilds.rsd" becomes "GetBuilds".
      String name = script.getName().substring(0, script.getName().length() - 4);
      if (matches(pattern, name)) {
        found.put(name, script);
      }
    }
    for (String[] line : ProductRegistry.readRows("procedures.tsv")) {
      if (matches(pattern, line[0])) {
        // putIfAbsent lets a script keep its file when procedures.tsv has the same name (compared
        // case-sensitively); a name only in the file maps to null, which parameters() takes to
        // mean ProcedureParser.
        found.putIfAbsent(line[0], null);
      }
    }
    return found;
  }

  /**
   * The inputs and outputs of a procedure: those procedures.tsv lists, or the input and output
   * elements (name, required, xs:type) of a script's info section.
   */
  private static ColumnMeta[] parameters(String procedure, File script) throws SQLException {
    if (script == null) {
      return ProcedureParser.parse(null, procedure);
    }
    ArrayList<ColumnMeta> parameters = new ArrayList<ColumnMeta>();
    try {
      // Parses the whole script; "*" returns every element in document order.
      NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(script).getElementsByTagName("*");
      for (int i = 0; i < elements.getLength(); i++) {
        Element e = (Element) elements.item(i);
        // The namespace prefix is dropped, so "x:input" gives "input".
        String kind = e.getTagName().replaceFirst(".*:", "");
        // Only input and output elements directly under an info element count; others of that name
        // elsewhere are skipped.
        if ((kind.equals("input") || kind.equals("output")) && ((Element) e.getParentNode()).getTagName().replaceFirst(".*:", "").equals("info")) {
          // Direction 1 is input and 2 is output; required is true only for "true", and a missing
          // xs:type attribute (getAttribute gives "") defaults to "string".
          parameters.add(new ColumnMeta.Builder().setName(e.getAttribute("name")).setDirection(kind.equals("input") ? 1 : 2)
              .setRequired(Boolean.parseBoolean(e.getAttribute("required"))).setType(StringUtil.defaultIfEmpty(e.getAttribute("xs:type"), "string")).build());
        }
      }
    } catch (Exception e) {
      // Any parse or I/O failure becomes an SQLException that names the script file.
      throw new SQLException("Cannot read the script " + script.getName() + ": " + e.getMessage(), e);
    }
    return parameters.toArray(new ColumnMeta[0]);
  }

  private static SQLException unsupported(String what) {
    // For example, "Privileges" gives "Privileges are not listed."; callers throw what is
    // returned.
    return new SQLFeatureNotSupportedException(what + " are not listed.");
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    for (Map.Entry<String, File> procedure : procedures(procedureNamePattern).entrySet()) {
      ColumnMeta[] parameters = parameters(procedure.getKey(), procedure.getValue());
      for (int i = 0; i < parameters.length; i++) {
        ColumnMeta c = parameters[i];
        if (matches(columnNamePattern, c.getName())) {
          // Direction 1 maps to procedureColumnIn and any other value to procedureColumnOut;
          // required parameters are procedureNoNulls, the rest procedureNullable.
          rows.add(row(null, null, procedure.getKey(), c.getName(), c.getDirection() == 1 ? procedureColumnIn : procedureColumnOut, c.getDataType(),
              SqlTypes.typeName(c.getDataType()), 2000, 2000, null, 10, c.isRequired() ? procedureNoNulls : procedureNullable, null, null, null, null,
              2000, i + 1, c.isRequired() ? "NO" : "YES", procedure.getKey()));
        }
      }
    }
    return result(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME",
        "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
        "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME");
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    throw unsupported("Privileges");
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    throw unsupported("Privileges");
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    throw unsupported("Row identifiers");
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    throw unsupported("Version columns");
  }

  /** The key columns of the tables, from what ListColumns lists (IsKey), else from their known columns. */
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    try {
      Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
      // The schema and table arguments go through tables(), so they are matched as patterns and %
      // or _ act as wildcards here too.
      for (Object[] t : tables(catalog, schema, table)) {
        String name = ((ResultRow) t[2]).getValue("TableName");
        ArrayList<String> keys = new ArrayList<String>();
        ResultRow[] listed = list("ListColumns", (String) t[0], (String) t[1], name);
        for (ResultRow c : listed) {
          if (Boolean.parseBoolean(c.getValue("IsKey"))) {
            keys.add(c.getValue("ColumnName"));
          }
        }
        // The known columns are consulted only when ListColumns gave no rows at all; if it listed
        // columns and none is a key, no keys are reported.
        for (ColumnMeta c : listed.length > 0 ? new ArrayList<ColumnMeta>() : MetadataHelper.getColumns(connection, (String) t[0], (String) t[1], name).getColumns()) {
          if (c.isKey()) {
            keys.add(c.getName());
          }
        }
        for (int i = 0; i < keys.size(); i++) {
          // KEY_SEQ runs from 1 in the order keys were found; PK_NAME is always null.
          rows.add(row(t[0], t[1], name, keys.get(i), i + 1, null));
        }
      }
      return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME");
    } catch (ProcessingException e) {
      throw ConnectionUtil.toSQLException(e);
    }
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    throw unsupported("Foreign keys");
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    throw unsupported("Foreign keys");
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
      String foreignSchema, String foreignTable) throws SQLException {
    throw unsupported("Foreign keys");
  }

  public ResultSet getTypeInfo() throws SQLException {
    throw unsupported("Types");
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    throw unsupported("Indexes");
  }

  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    throw unsupported("User-defined types");
  }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    throw unsupported("Super types");
  }

  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    throw unsupported("Super tables");
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    throw unsupported("Type attributes");
  }

  public ResultSet getClientInfoProperties() throws SQLException {
    throw unsupported("Client info properties");
  }

  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    throw unsupported("Functions");
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    throw unsupported("Function columns");
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    throw unsupported("Pseudo columns");
  }

  public Connection getConnection() {
    return connection;
  }

  public String getURL() {
    return connection.getConnectionObject();
  }

  public String getUserName() {
    return connection.getProperty("User");
  }

  public String getDatabaseProductName() {
    return "Azure DevOps";
  }

  public String getDatabaseProductVersion() {
    // The service API version from the connection properties is reported as the product version.
    return connection.getProperty("AzureDevOpsServiceAPI");
  }

  public String getDriverName() {
    return "Azure DevOps JDBC driver";
  }

  public String getDriverVersion() {
    // Joined with a dot: major 2 and minor 1 give "2.1".
    return getDriverMajorVersion() + "." + getDriverMinorVersion();
  }

  public int getDriverMajorVersion() {
    return driver.getMajorVersion();
  }

  public int getDriverMinorVersion() {
    return driver.getMinorVersion();
  }

  public String getIdentifierQuoteString() {
    return "\"";
  }

  public String getSQLKeywords() {
    return "";
  }

  public String getNumericFunctions() {
    return "";
  }

  public String getStringFunctions() {
    return "";
  }

  public String getSystemFunctions() {
    return "";
  }

  public String getTimeDateFunctions() {
    return "";
  }

  public String getSearchStringEscape() {
    // No escape character, in line with matches(), where % and _ are always wildcards.
    return null;
  }

  public String getExtraNameCharacters() {
    // '#' may appear in unquoted names.
    return "#";
  }

  public String getSchemaTerm() {
    return "schema";
  }

  public String getProcedureTerm() {
    return "procedure";
  }

  public String getCatalogTerm() {
    // Catalogs are projects, as listed by getCatalogs from ProjectCatalogs.
    return "project";
  }

  public String getCatalogSeparator() {
    return ".";
  }

  public int getDefaultTransactionIsolation() {
    return Connection.TRANSACTION_NONE;
  }

  public int getResultSetHoldability() {
    return ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public int getDatabaseMajorVersion() {
    // Parsed as a decimal number and truncated: "7.1" gives 7; the property must hold a number.
    return (int) Double.parseDouble(getDatabaseProductVersion());
  }

  public int getDatabaseMinorVersion() {
    String version = getDatabaseProductVersion();
    // Takes the text after the first dot: "7.1" gives 1; with no dot, indexOf is -1 and the whole
    // text is parsed, so "7" gives 7.
    return Integer.parseInt(version.substring(version.indexOf('.') + 1));
  }

  public int getJDBCMajorVersion() {
    return 4;
  }

  public int getJDBCMinorVersion() {
    return 2;
  }

  public int getSQLStateType() {
    return sqlStateSQL;
  }

  public RowIdLifetime getRowIdLifetime() {
    return RowIdLifetime.ROWID_UNSUPPORTED;
  }

  /** No limit, or none known. */
  public int getMaxBinaryLiteralLength() {
    return 0;
  }

  public int getMaxCharLiteralLength() {
    return 0;
  }

  public int getMaxColumnNameLength() {
    return 0;
  }

  public int getMaxColumnsInGroupBy() {
    return 0;
  }

  public int getMaxColumnsInIndex() {
    return 0;
  }

  public int getMaxColumnsInOrderBy() {
    return 0;
  }

  public int getMaxColumnsInSelect() {
    return 0;
  }

  public int getMaxColumnsInTable() {
    return 0;
  }

  public int getMaxConnections() {
    return 0;
  }

  public int getMaxCursorNameLength() {
    return 0;
  }

  public int getMaxIndexLength() {
    return 0;
  }

  public int getMaxSchemaNameLength() {
    return 0;
  }

  public int getMaxProcedureNameLength() {
    return 0;
  }

  public int getMaxCatalogNameLength() {
    return 0;
  }

  public int getMaxRowSize() {
    return 0;
  }

  public int getMaxStatementLength() {
    return 0;
  }

  public int getMaxStatements() {
    return 0;
  }

  public int getMaxTableNameLength() {
    return 0;
  }

  public int getMaxTablesInSelect() {
    return 0;
  }

  public int getMaxUserNameLength() {
    return 0;
  }

  public boolean allProceduresAreCallable() throws SQLException {
    return false;
  }

  public boolean allTablesAreSelectable() throws SQLException {
    return true;
  }

  public boolean isReadOnly() throws SQLException {
    // Delegates to the connection, so it throws SQLState 08003 once the connection is closed.
    return connection.isReadOnly();
  }

  public boolean nullsAreSortedHigh() throws SQLException {
    return false;
  }

  public boolean nullsAreSortedLow() throws SQLException {
    return true;
  }

  public boolean nullsAreSortedAtStart() throws SQLException {
    return false;
  }

  public boolean nullsAreSortedAtEnd() throws SQLException {
    return false;
  }

  public boolean usesLocalFiles() throws SQLException {
    return false;
  }

  public boolean usesLocalFilePerTable() throws SQLException {
    return false;
  }

  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesMixedCaseIdentifiers() throws SQLException {
    return true;
  }

  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return false;
  }

  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    return true;
  }

  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    return false;
  }

  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    return false;
  }

  public boolean supportsColumnAliasing() throws SQLException {
    return true;
  }

  public boolean nullPlusNonNullIsNull() throws SQLException {
    return true;
  }

  public boolean supportsConvert() throws SQLException {
    return false;
  }

  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    return false;
  }

  public boolean supportsTableCorrelationNames() throws SQLException {
    return false;
  }

  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    return false;
  }

  public boolean supportsExpressionsInOrderBy() throws SQLException {
    return false;
  }

  public boolean supportsOrderByUnrelated() throws SQLException {
    return true;
  }

  public boolean supportsGroupBy() throws SQLException {
    return false;
  }

  public boolean supportsGroupByUnrelated() throws SQLException {
    return false;
  }

  public boolean supportsGroupByBeyondSelect() throws SQLException {
    return false;
  }

  public boolean supportsLikeEscapeClause() throws SQLException {
    return false;
  }

  public boolean supportsMultipleResultSets() throws SQLException {
    return false;
  }

  public boolean supportsMultipleTransactions() throws SQLException {
    return false;
  }

  public boolean supportsNonNullableColumns() throws SQLException {
    return false;
  }

  public boolean supportsMinimumSQLGrammar() throws SQLException {
    return true;
  }

  public boolean supportsCoreSQLGrammar() throws SQLException {
    return false;
  }

  public boolean supportsExtendedSQLGrammar() throws SQLException {
    return false;
  }

  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    return false;
  }

  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    return false;
  }

  public boolean supportsANSI92FullSQL() throws SQLException {
    return false;
  }

  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return false;
  }

  public boolean supportsOuterJoins() throws SQLException {
    return false;
  }

  public boolean supportsFullOuterJoins() throws SQLException {
    return false;
  }

  public boolean supportsLimitedOuterJoins() throws SQLException {
    return false;
  }

  public boolean isCatalogAtStart() throws SQLException {
    return true;
  }

  public boolean supportsSchemasInDataManipulation() throws SQLException {
    return true;
  }

  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    return false;
  }

  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    return true;
  }

  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    return false;
  }

  public boolean supportsPositionedDelete() throws SQLException {
    return false;
  }

  public boolean supportsPositionedUpdate() throws SQLException {
    return false;
  }

  public boolean supportsSelectForUpdate() throws SQLException {
    return false;
  }

  public boolean supportsStoredProcedures() throws SQLException {
    return true;
  }

  public boolean supportsSubqueriesInComparisons() throws SQLException {
    return false;
  }

  public boolean supportsSubqueriesInExists() throws SQLException {
    return false;
  }

  public boolean supportsSubqueriesInIns() throws SQLException {
    return false;
  }

  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return false;
  }

  public boolean supportsCorrelatedSubqueries() throws SQLException {
    return false;
  }

  public boolean supportsUnion() throws SQLException {
    return false;
  }

  public boolean supportsUnionAll() throws SQLException {
    return false;
  }

  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return false;
  }

  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return false;
  }

  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return true;
  }

  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    return false;
  }

  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    return false;
  }

  public boolean supportsTransactions() throws SQLException {
    return false;
  }

  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    // Only TRANSACTION_NONE, matching the connection, which rejects every other level.
    return level == Connection.TRANSACTION_NONE;
  }

  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    return false;
  }

  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    return false;
  }

  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    return false;
  }

  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    return false;
  }

  public boolean supportsResultSetType(int type) throws SQLException {
    // Only forward-only result sets are reported, and for concurrency only read-only.
    return type == ResultSet.TYPE_FORWARD_ONLY;
  }

  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
  }

  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean ownDeletesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean ownInsertsAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersDeletesAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean othersInsertsAreVisible(int type) throws SQLException {
    return false;
  }

  public boolean updatesAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean deletesAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean insertsAreDetected(int type) throws SQLException {
    return false;
  }

  public boolean supportsBatchUpdates() throws SQLException {
    return false;
  }

  public boolean supportsSavepoints() throws SQLException {
    return false;
  }

  public boolean supportsNamedParameters() throws SQLException {
    return false;
  }

  public boolean supportsMultipleOpenResults() throws SQLException {
    return false;
  }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    return true;
  }

  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
  }

  public boolean locatorsUpdateCopy() throws SQLException {
    return false;
  }

  public boolean supportsStatementPooling() throws SQLException {
    return false;
  }

  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return false;
  }

  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return false;
  }

  public boolean generatedKeyAlwaysReturned() throws SQLException {
    return false;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Returns only this object itself; nothing is wrapped behind it.
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("The metadata does not wrap " + iface.getName() + ".");
  }

  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
