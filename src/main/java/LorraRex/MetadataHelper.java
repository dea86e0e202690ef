package LorraRex;

import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The definitions of tables and their columns. A built-in table's definition comes from the block
 * of TableDefinitions that its schema names (RepositoryCatalog.resolveSchemaKind); with no schema
 * the connection's Schema picks the block, else Project when the catalog names a project, else
 * Information, and a table that block lacks is looked up in the others. The definition carries
 * the block's spelling of the schema, or the repository's name. An Analytics table is a view the
 * connection finds (findTables), but for WorkItemIds, the Project one; a Project table named
 * Query_ or Backlog_ is a view that WorkItemViewsProvider lists. Its known columns are the
 * placeholders of its addresses, which can be filtered with =, and those of its other:update
 * address that are not scope keys are its keys; the rest come from the rows. While the
 * QueryEngine runs a statement, a table's known columns are read once.
 */
public class MetadataHelper {
  /**
   * Matches a {name} placeholder of an address; group 1 is the name without braces, so {ProjectId}
   * gives ProjectId.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)\\}");
  /** The known columns of the tables a statement reads, while the QueryEngine runs it, by catalog, schema and table. */
  static final ThreadLocal<Map<String, ColumnMetaMap>> statementColumns = new ThreadLocal<Map<String, ColumnMetaMap>>();

  /**
   * With required, a table that is not found is a METADATA error; otherwise null is returned.
   */
  public static TableInfo getTableMeta(ConnectionInfo connection, String catalog, String schema, String table, boolean required, boolean refresh) throws ProcessingException {
    // An empty catalog falls back to the connection's catalog.
    catalog = StringUtil.defaultIfEmpty(catalog, connection == null ? null : connection.getCatalog());
    String userViews = connection == null ? null : connection.getProperty("UserViewsSchemaName");
    // Only when no schema is named are the other blocks searched for the table.
    boolean named = !StringUtil.isNullOrEmpty(schema);
    schema = named ? schema : StringUtil.defaultIfEmpty(connection == null ? null : connection.getSchema(),
        ProjectCatalogs.getProjectName(catalog, connection == null ? null : connection.getProperty("CustomizedDefaultCatalogName")) != null ? "Project" : "Information");
    String block = RepositoryCatalog.resolveSchemaKind(schema, userViews);
    TableInfo found = null;
    // WorkItemIds is the one Analytics table that comes from the Project block rather than from
    // the connection's views.
    if (block.equals("Analytics") && !StringUtil.equalsIgnoreCase(table, "WorkItemIds")) {
      TableInfo[] views = connection.findTables(catalog, block, table);
      found = views.length > 0 ? views[0] : null;
    } else if (block.equals("Project") && (StringUtil.startsWith(table, "Query_", true) || StringUtil.startsWith(table, "Backlog_", true))) {
      // The views of saved queries and backlogs are those WorkItemViewsProvider lists.
      for (ResultRow row : list(connection, new WorkItemViewsProvider(), "operationname", "ListViews", "CatalogName", catalog, "SchemaName", schema, "Detailed", "true")) {
        // Names compare ignoring case, and the last matching row wins.
        found = StringUtil.equalsIgnoreCase(row.getValue("TableName"), table) ? tableOf(row) : found;
      }
    } else {
      // Analytics can only be WorkItemIds here, and its definition is in the Project block.
      block = block.equals("Analytics") ? "Project" : block;
      Hashtable<String, String> def = TableDefinitions.getDefinition(block, table);
      // block follows each block tried until a definition is found, so it names the block the
      // definition came from.
      for (String other : named ? new String[0] : new String[]{"Information", "Project", "Repository"}) {
        if (def == null) {
          def = TableDefinitions.getDefinition(other, table);
          block = other;
        }
      }
      // Repository definitions carry the repository's name, or null; the others carry the block
      // name.
      found = def == null ? null : builder(def, catalog, block.equals("Repository") ? RepositoryCatalog.repositoryOrNull(schema, userViews) : block).build();
    }
    if (found == null && required) {
      throw ErrorFactory.create(new ErrorDetail(ErrorType.METADATA, 393218, "The table " + table + " was not found."));
    }
    return found;
  }

  private static TableInfo.Builder builder(Hashtable<String, String> def, String catalog, String schema) {
    // title and kind become the name and type, and every entry, these included, is also copied as
    // a property.
    TableInfo.Builder b = new TableInfo.Builder().setName(def.get("title")).setType(def.get("kind")).setCatalog(catalog).setSchema(schema);
    for (Map.Entry<String, String> e : def.entrySet()) {
      b.setProperty(e.getKey(), e.getValue());
    }
    return b;
  }

  /** A table of a ListViews row: TableName, BaseCatalogName, BaseSchemaName, TableType, and the rest as attributes. */
  public static TableInfo tableOf(ResultRow row) throws ProcessingException {
    TableInfo.Builder b = new TableInfo.Builder().setName(row.getValue("TableName")).setCatalog(row.getValue("BaseCatalogName"))
        .setSchema(row.getValue("BaseSchemaName")).setType(row.getValue("TableType"));
    for (String key : row.getKeys()) {
      b.setProperty(key, row.getValue(key));
    }
    return b.build();
  }

  /**
   * Runs a metadata procedure on the connection with the input of name and value pairs (no
   * statement), and gives its rows.
   */
  public static ResultRow[] list(ConnectionInfo connection, ProcedureInterface procedure, String... input) throws ProcessingException {
    return request(connection, input).callProcedure(procedure, null);
  }

  /** The procedure that MetadataOperation chooses for the input of name and value pairs. */
  public static ProcedureInterface handlerFor(ConnectionInfo connection, QueryRequest command, String... input) throws ProcessingException {
    ProcedureRequest request = request(connection, input);
    if (command != null) {
      request.setObject("command", command);
    }
    // The procedure MetadataOperation picks is read back from the request.
    new MetadataOperation().handleRow(request);
    return request.getHandler();
  }

  private static ProcedureRequest request(ConnectionInfo connection, String... input) {
    ValueStore values = new ValueStore();
    // input must alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
    // the last name.
    for (int i = 0; i < input.length; i += 2) {
      values.setValue(input[i], input[i + 1]);
    }
    ProcedureRequest request = new ProcedureRequest(values);
    request.setObject("connection", connection);
    return request;
  }

  /**
   * The definitions of the TableDefinitions block that a pattern {Kind}_%.rsd names: with
   * {Kind}_%_internal.rsd those whose other:viewType is internal, else the others.
   */
  public static ArrayList<TableInfo.Builder> findTableBuilders(String catalog, String schema, String pattern, ConnectionInfo connection) {
    // The text before the first underscore, so Project_%.rsd gives Project; a pattern without an
    // underscore throws.
    String kind = pattern.substring(0, pattern.indexOf('_'));
    boolean internal = pattern.endsWith("_internal.rsd");
    ArrayList<TableInfo.Builder> builders = new ArrayList<TableInfo.Builder>();
    // Copied into a TreeMap so the builders come out sorted by definition key.
    for (Map.Entry<String, Hashtable<String, String>> e : new TreeMap<String, Hashtable<String, String>>(TableDefinitions.getDefinitions()).entrySet()) {
      // A definition key starts with the lower-case kind and a dot. With no other:viewType, a
      // definition counts as not internal.
      if (e.getKey().startsWith(kind.toLowerCase() + ".") && internal == "internal".equalsIgnoreCase(e.getValue().get("other:viewType"))) {
        // Repository definitions take the given schema; the others take the kind as their schema.
        builders.add(builder(e.getValue(), catalog, kind.equals("Repository") ? schema : kind));
      }
    }
    return builders;
  }

  public static void writeTables(ArrayList<TableInfo> tables, ProcedureRequest request) throws ProcessingException {
    for (TableInfo table : tables) {
      writeTable(table, request);
    }
  }

  /** The columns of a column file of the resources, or none when there is no such file. */
  public static ArrayList<ColumnMeta> loadColumns(String catalog, String schema, String table, String file, ConnectionInfo connection) throws ProcessingException {
    // The resource is checked first, so a missing file gives an empty list rather than loadTable's
    // error.
    return MetadataHelper.class.getResource(file) == null ? new ArrayList<ColumnMeta>()
        : loadTable(catalog, schema, table, file, connection).build().getColumns();
  }

  /**
   * The known columns of a table: the placeholders of its addresses and, for a view of work items
   * (other:viewType), the columns WorkItemTable lists.
   */
  public static ColumnMetaMap getColumns(ConnectionInfo connection, String catalog, String schema, String table) throws ProcessingException {
    ColumnMetaMap columns = new ColumnMetaMap();
    // Lower case, so the cache matches names ignoring case; a null part becomes "null".
    String name = (catalog + "." + schema + "." + table).toLowerCase();
    Map<String, ColumnMetaMap> known = statementColumns.get();
    if (known != null && known.containsKey(name)) {
      // Copied into a new map, so adding to the result leaves the cached columns as they were.
      known.get(name).getColumns().forEach(columns::add);
      return columns;
    }
    TableInfo info = getTableMeta(connection, catalog, schema, table, false, false);
    // An unknown table has no known columns, and this empty result is not cached.
    if (info == null) {
      return columns;
    }
    for (String option : new String[]{"other:get", "other:insert", "other:update", "other:delete"}) {
      Matcher m = PLACEHOLDER.matcher(StringUtil.defaultIfEmpty(info.getAttribute(option), ""));
      while (m.find()) {
        // A placeholder named by several addresses is added once, from the first address that
        // names it.
        if (columns.get(m.group(1)) == null) {
          // A column is a key only when other:update names it and it is not one of the scope keys.
          boolean key = StringUtil.contains(StringUtil.defaultIfEmpty(info.getAttribute("other:update"), ""), "{" + m.group(1) + "}", true)
              && !StringUtil.contains(AzureDevOpsQueryFilter.SCOPE_KEYS, m.group(1).toLowerCase());
          columns.add(new ColumnMeta.Builder().setName(m.group(1)).setKey(key).setTable(info.getName()).setCatalog(info.getCatalog())
              .setSchema(info.getSchema()).setProperty("other:filterable", "true").setProperty("other:internalname", m.group(1))
              .setProperty("other:pathparam", "true").build());
        }
      }
    }
    if (info.getAttribute("other:viewType") != null) {
      WorkItemTable lister = new WorkItemTable();
      // WorkItemTable gathers the columns in its columns list; the rows the call returns are not
      // used.
      list(connection, lister, "operationname", "ListColumns", "CatalogName", info.getCatalog(), "SchemaName", info.getSchema(), "TableName", info.getName());
      for (ColumnMeta c : lister.columns) {
        columns.add(c);
      }
    }
    if (known != null) {
      // A copy is cached, so later changes to the returned map do not reach the cache.
      known.put(name, new ColumnMetaMap());
      columns.getColumns().forEach(known.get(name)::add);
    }
    return columns;
  }

  /**
   * A table of a column file of the resources (LorraRex/{file}): XML whose root holds the table's
   * type and attributes, and whose column children hold each column's name, type, key and
   * attributes.
   */
  public static TableInfo.Builder loadTable(String catalog, String schema, String table, String file, ConnectionInfo connection) throws ProcessingException {
    catalog = StringUtil.defaultIfEmpty(catalog, connection == null ? null : connection.getCatalog());
    TableInfo.Builder b = new TableInfo.Builder().setName(table).setCatalog(catalog).setSchema(schema);
    // A file without a leading slash is looked up relative to this class's package.
    try (InputStream in = MetadataHelper.class.getResourceAsStream(file)) {
      if (in == null) {
        throw ErrorFactory.create(new ErrorDetail(ErrorType.METADATA, "The column file " + file + " was not found."));
      }
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      NamedNodeMap a = root.getAttributes();
      for (int i = 0; i < a.getLength(); i++) {
        // The root's type attribute is the table type; every other attribute becomes a property.
        if (a.item(i).getNodeName().equals("type")) {
          b.setType(a.item(i).getNodeValue());
        } else {
          b.setProperty(a.item(i).getNodeName(), a.item(i).getNodeValue());
        }
      }
      // This finds column elements at any depth, not only direct children of the root.
      NodeList nodes = root.getElementsByTagName("column");
      for (int n = 0; n < nodes.getLength(); n++) {
        ColumnMeta.Builder c = new ColumnMeta.Builder().setTable(table).setCatalog(catalog).setSchema(schema);
        a = nodes.item(n).getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
          String name = a.item(i).getNodeName();
          String value = a.item(i).getNodeValue();
          if (name.equals("name")) {
            c.setName(value);
          } else if (name.equals("type")) {
            c.setType(value);
          } else if (name.equals("key")) {
            // Anything but true, in any case, gives false.
            c.setKey(Boolean.parseBoolean(value));
          } else {
            c.setProperty(name, value);
          }
        }
        b.addColumn(c.build());
      }
    } catch (ProcessingException e) {
      throw e;
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
    return b;
  }

  public static void writeTable(TableInfo.Builder table, ProcedureRequest request) throws ProcessingException {
    writeTable(table.build(), request);
  }

  /**
   * Writes the table as the request's operationname asks: its ListColumns rows, or else its
   * ListViews row (TableName, BaseCatalogName, BaseSchemaName, TableType and its attributes).
   */
  public static void writeTable(TableInfo table, ProcedureRequest request) throws ProcessingException {
    // Case is ignored, and any other operationname, or none, writes a ListViews row.
    if (StringUtil.equalsIgnoreCase(request.getParameter("operationname"), "ListColumns")) {
      writeColumns(table.getColumns(), request);
      return;
    }
    request.setOutput("TableName", table.getName());
    request.setOutput("BaseCatalogName", table.getCatalog());
    request.setOutput("BaseSchemaName", table.getSchema());
    request.setOutput("TableType", table.getType());
    for (Map.Entry<String, String> e : table.attributes.entrySet()) {
      request.setOutput(e.getKey(), e.getValue());
    }
    request.pushRow();
  }

  /** Writes a ListColumns row per column: ColumnName, TableName, DataType (JDBC), IsKey and its attributes. */
  public static void writeColumns(ArrayList<ColumnMeta> columns, ProcedureRequest request) throws ProcessingException {
    for (ColumnMeta c : columns) {
      request.setOutput("ColumnName", c.getName());
      request.setOutput("TableName", c.getTableName());
      // The java.sql.Types number as text, so 12 for VARCHAR.
      request.setOutput("DataType", String.valueOf(c.getDataType()));
      request.setOutput("IsKey", String.valueOf(c.isKey()));
      for (Map.Entry<String, String> e : c.attributes.entrySet()) {
        request.setOutput(e.getKey(), e.getValue());
      }
      request.pushRow();
    }
  }

  /** A value of the row, or null when there is no row. */
  public static String getValue(ResultRow row, String name) throws ProcessingException {
    return row == null ? null : row.getValue(name);
  }

  /** The value of the parameter of that name, as text. */
  public static String getParameterValue(ParameterList<ParameterName> parameters, String name) {
    for (ParameterName p : parameters) {
      // Names match ignoring case, the first match wins, and a parameter without a value gives
      // null.
      if (name.equalsIgnoreCase(p.getName())) {
        return p.getValue() == null ? null : p.getValue().asString(null);
      }
    }
    return null;
  }

  /** How a value of a JDBC type is written in JSON. */
  public static ValueType toJsonType(int sqlType, ValueType defaultType) {
    // Text, dates and every other type keep the caller's default.
    switch (sqlType) {
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
      case Types.DECIMAL: case Types.NUMERIC: case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
        return ValueType.NUMBER;
      case Types.BOOLEAN: case Types.BIT:
        return ValueType.BOOLEAN;
      default:
        return defaultType;
    }
  }

  /** The repository of a project by name, with its id as other:repositoryId. */
  public static TableInfo getRepository(ConnectionInfo connection, String project, String repository) throws ProcessingException {
    // Only the first matching row is used.
    ResultRow[] rows = list(connection, new RepositoryCatalog(), "CatalogName", project, "SchemaName", repository);
    if (rows.length == 0) {
      throw ErrorFactory.create(new ErrorDetail(ErrorType.METADATA, "The repository " + repository + " was not found in " + project + "."));
    }
    return new TableInfo.Builder().setCatalog(project).setSchema(repository).setProperty("other:repositoryId", rows[0].getValue("other:repositoryId")).build();
  }
}
