package LorraRex;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The SQL of a database: how names are quoted, and for an open cache database (CacheConnection)
 * its types, how statements run on it and how rows are copied into its tables. The default quotes
 * with brackets.
 */
public class SqlDialect implements Cloneable {
  /**
   * DEFAULT has no connection, so only methods that never touch the database apply to it.
   */
  public static SqlDialect DEFAULT = new SqlDialect();

  /** What the database can do. */
  public static class Options {
    public boolean nativeQuerySupported;
    /** Whether a temporary table is made like its target (createTempTable) rather than from the source's columns. */
    public boolean createLikeSupported = true;
    /** Whether parameters keep their raw names in the log. */
    public boolean useRawNames;
    /** Marks of the profiles of CDS and Dynamics 365 targets. */
    public boolean customized;
    public boolean dynamicsMode;
  }

  /** Told of each statement a dialect writes for a table it makes. */
  public interface StatementListener {
    void onStatement(StatementInfo statement);
  }

  /** The open cache database; null for DEFAULT. */
  protected Connection connection;
  protected Vector dataTypes;
  protected Options options = createOptions();
  protected SqlContext sqlContext = new SqlContext(this);
  public QueryContext info;
  protected BuilderFactory builderFactory;
  protected StatementListener statementListener;
  protected ServerVersion serverVersion;
  private ConnectionContext context;
  private String productName;
  private final DebugLog logger = new DebugLog();
  private String openQuote = "[";
  private String closeQuote = "]";

  public SqlDialect() {
  }

  public SqlDialect(ConnectionContext context) {
    this.context = context;
    this.connection = context.connection;
  }

  /**
   * A shallow copy: the connection, options, type list and sqlContext (which still names the
   * original) are shared.
   */
  public SqlDialect copy() {
    try {
      return (SqlDialect) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The dialect of the cache database of the connection: CacheDriver is loaded when given,
   * CacheConnection opened; null without a CacheConnection. MariaDB, PostgreSQL and H2 take the
   * base dialect.
   */
  public static SqlDialect forCache(ConnectionInfo info) throws ProcessingException {
    String url = info.getProperty("CacheConnection");
    // With no CacheConnection there is no cache database, and null is returned.
    if (StringUtil.isNullOrEmpty(url)) {
      return null;
    }
    try {
      if (!StringUtil.isNullOrEmpty(info.getProperty("CacheDriver"))) {
        // Loading the named class lets its driver register with DriverManager before the
        // connection is opened.
        Class.forName(info.getProperty("CacheDriver"));
      }
      ConnectionContext context = new ConnectionContext(url, DriverManager.getConnection(url));
      // The dialect is chosen by the address's sub-protocol, then by the driver's class name.
      SqlDialect dialect = null;
      // For jdbc:h2:... the sub-protocol is h2; an address not starting with jdbc: is tested
      // whole. The driver class name is tried only when the sub-protocol matched none.
      for (String name : new String[]{url.replaceFirst("^jdbc:([^:;]*).*$", "$1"), info.getProperty("CacheDriver")}) {
        if (dialect == null && !StringUtil.isNullOrEmpty(name)) {
          dialect = DatabricksSqlDialect.isDatabricksUrl(name) ? new DatabricksSqlDialect(context)
              : GoogleBigQueryDialect.isGoogleBigQueryUrl(name) ? new GoogleBigQueryDialect(context)
              : SybaseDialect.isSybaseUrl(name) ? new SybaseDialect(context)
              : CdsDriver.isCdsUrl(name) ? new CdsDriver(context)
              : Dynamics365Connector.isDynamics365Url(name) ? new Dynamics365Connector(context)
              : SqlTypeCatalog.isSalesforce(name) ? new SqlTypeCatalog(context) : null;
        }
      }
      // Any database matched by none of them takes the base dialect.
      dialect = dialect == null ? new SqlDialect(context) : dialect;
      // Every dialect, subclasses included, reads the database only after its connection is set.
      dialect.initialize(true);
      return dialect;
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
  }

  /** Reads what the database is: its name, its quote string and its types. */
  protected void initialize(boolean check) throws Exception {
    // The options and builder factory are made again, because the field initializer ran before a
    // subclass's own fields were set.
    options = createOptions();
    builderFactory = createBuilderFactory();
    productName = connection.getMetaData().getDatabaseProductName();
    String quote = connection.getMetaData().getIdentifierQuoteString();
    // JDBC gives a space when the database does not quote names; then quote adds nothing and
    // normalizeIdentifier leaves names as they are.
    openQuote = quote == null || quote.isBlank() ? "" : quote;
    // The database uses one string on both sides, unlike the default's brackets.
    closeQuote = openQuote;
    dataTypes = getTypes();
  }

  protected Options createOptions() {
    return new Options();
  }

  public BuilderFactory createBuilderFactory() {
    return new BuilderFactory();
  }

  /** The name of the database's product. */
  public String getProductName() {
    return productName;
  }

  /** The words the database reserves; the base quotes every name, which covers them. */
  public WordList getReservedWords() {
    return new WordList();
  }

  /** The k=v settings of the cache address, by their names in lower case. */
  public Map<String, String> getProperties() {
    Map<String, String> properties = new HashMap<String, String>();
    // Pieces are split at ; ? and &, so User=a;Mode=fast gives user=a and mode=fast; a later key
    // replaces an earlier one.
    for (String pair : context.url.split("[;?&]")) {
      // A piece with no =, one starting with =, or the jdbc: piece itself is skipped.
      if (pair.indexOf('=') > 0 && !pair.startsWith("jdbc:")) {
        properties.put(pair.substring(0, pair.indexOf('=')).trim().toLowerCase(), pair.substring(pair.indexOf('=') + 1).trim());
      }
    }
    return properties;
  }

  public ServerVersion getServerVersion() throws Exception {
    // Read from the metadata once, then kept.
    if (serverVersion == null) {
      serverVersion = new ServerVersion(connection.getMetaData().getDatabaseMajorVersion(), connection.getMetaData().getDatabaseMinorVersion());
    }
    return serverVersion;
  }

  /** A name as the database keeps it: without the quotes around it. */
  public String normalizeIdentifier(String name) {
    // Only a name wrapped on both sides is unquoted, and never when there is no quote string; a
    // lone quote character stays as it is.
    boolean quoted = name != null && !openQuote.isEmpty() && name.length() > 1 && name.startsWith(openQuote) && name.endsWith(closeQuote);
    return quoted ? name.substring(openQuote.length(), name.length() - closeQuote.length()) : name;
  }

  /** Whether a type of that name holds no negative numbers; the base knows of none. */
  protected boolean isUnsignedType(String typeName) {
    return false;
  }

  public void log(int level, String format, Object[] args) {
    logger.log(level, Messages.INSTANCE.getMessage("[" + getProductName() + "]"), format, args);
  }

  public void logWithCode(int level, String code, String format, Object[] args) {
    logger.log(level, Messages.INSTANCE.getMessage(code), format, args);
  }

  public Options getOptions() {
    return options;
  }

  public void close() throws SQLException {
    connection.close();
  }

  /** The types of the database, in the order of its type list. */
  protected Vector getTypes() throws SQLException {
    Vector<DataTypeInfo> types = new Vector<DataTypeInfo>();
    try (ResultSet rs = connection.getMetaData().getTypeInfo()) {
      while (rs.next()) {
        DataTypeInfo type = new DataTypeInfo();
        type.typeName = rs.getString("TYPE_NAME");
        type.dataType = rs.getInt("DATA_TYPE");
        type.precision = rs.getInt("PRECISION");
        type.createParams = rs.getString("CREATE_PARAMS");
        // A required length ("LENGTH", "(M)") takes the column's size; optional ones are left out.
        boolean sized = type.createParams != null && type.createParams.toUpperCase().matches("\\(?(M|LENGTH)\\)?");
        // CREATE_PARAMS "length" gives VARCHAR({0}), filled later with the column's size;
        // "precision,scale" keeps the bare type name.
        type.createFormat = type.typeName + (sized ? "({0})" : "");
        types.add(type);
      }
    }
    return types;
  }

  /**
   * The database's type for a column of the JDBC type, none unsigned: the first listed of that
   * code, but when it has no size (PostgreSQL's name, listed before its varchar) the one named as
   * the JDBC type, if any; else the first whose standard code, beside its own, is that one (a
   * TIMESTAMP of the database's own code). A boolean may be a bit; else it is a character type.
   */
  DataTypeInfo typeOf(int sqlType) {
    // The codes are tried in order: the type itself, for BOOLEAN then BIT, and VARCHAR last.
    int[] codes = sqlType == Types.BOOLEAN ? new int[]{sqlType, Types.BIT, Types.VARCHAR} : new int[]{sqlType, Types.VARCHAR};
    for (int code : codes) {
      // When falling back to VARCHAR, the name sought is VARCHAR itself.
      String name = code == Types.VARCHAR ? "VARCHAR" : nameOf(sqlType);
      DataTypeInfo first = null;
      DataTypeInfo named = null;
      DataTypeInfo beside = null;
      for (Object o : dataTypes) {
        DataTypeInfo type = (DataTypeInfo) o;
        // Unsigned types are passed over even when the code matches.
        if (type.dataType == code && !isUnsignedType(type.typeName)) {
          first = first == null ? type : first;
          named = named == null && type.typeName.equalsIgnoreCase(name) ? type : named;
        } else if (type.sqlDataType == code && beside == null) {
          beside = type;
        }
      }
      if (first != null) {
        // Precision 0 means the type has no size; then the type named like the JDBC type wins, so
        // with a sizeless type listed before varchar, both of code VARCHAR, varchar is taken.
        return first.precision == 0 && named != null ? named : first;
      }
      if (beside != null) {
        return beside;
      }
    }
    // Reached only when no type has the VARCHAR code either.
    throw new IllegalStateException("The database has no character type.");
  }

  /** The JDBC type a value of the type is bound as: that type when the database has it, else the type chosen for it. */
  int bindType(int sqlType) {
    DataTypeInfo type = typeOf(sqlType);
    // A BOOLEAN on a database that has only BIT is bound as BIT; a type that matched by its
    // sqlDataType keeps the JDBC code.
    return type.dataType == sqlType || type.sqlDataType == sqlType ? sqlType : type.dataType;
  }

  /** The standard name of a JDBC type, or none for a code of a database's own. */
  private static String nameOf(int sqlType) {
    try {
      // JDBCType.valueOf throws for a code that is not standard.
      return JDBCType.valueOf(sqlType).getName();
    } catch (IllegalArgumentException e) {
      return "";
    }
  }

  /** A name as the database reads it whatever characters it holds. */
  public String quote(String name) {
    // With brackets, a]b gives [a]]b]; with double quotes, a"b gives "a""b".
    return openQuote + escapeString(name, openQuote, closeQuote) + closeQuote;
  }

  /** The name with each closing quote doubled. */
  public String escapeString(String data, String openQuote, String closeQuote) {
    return StringUtil.isNullOrEmpty(closeQuote) || data == null ? data : data.replace(closeQuote, closeQuote + closeQuote);
  }

  public QuoteRule getQuoteRule() {
    // ? is the parameter mark that toSql writes.
    return new QuoteRule(openQuote + "%s" + closeQuote, "?", true, false, false, false, false);
  }

  /** The table's name with its schema and catalog, each quoted. */
  public String getQualifiedName(TableName table) {
    StringBuilder sb = new StringBuilder();
    // Catalog c, no schema and name t give [c].[t]; null or empty parts are left out together with
    // their dot.
    for (String part : new String[]{table.getCatalog(), table.getSchema(), table.getName()}) {
      if (!StringUtil.isNullOrEmpty(part)) {
        sb.append(sb.length() > 0 ? "." : "").append(quote(part));
      }
    }
    return sb.toString();
  }

  /** The key constraint of the columns marked primaryKey, named for their table; null when none is. */
  public String buildPrimaryKeyClause(ParameterList<ColumnDataType> columns) throws Exception {
    PrimaryKeyClauseBuilder builder = new PrimaryKeyClauseBuilder(this);
    // With no columns, the constraint's table stays unset; otherwise it comes from the first
    // column's table.
    if (!columns.isEmpty()) {
      builder.setTable(TableName.builder(null, null, columns.get(0).tableName).build());
    }
    return builder.buildPrimaryKeyClause(columns);
  }

  /** The statement as the database's SQL: SQL given as text as it is. */
  public String translate(SqlStatement statement) throws Exception {
    if (statement.getSql() != null) {
      return statement.getSql();
    }
    if (statement instanceof AlterTableStatement) {
      ColumnDataType column = ((AlterTableStatement) statement).getAlteration().column;
      // Only the alteration's column is used, and its type text is written unquoted, e.g. ALTER
      // TABLE [s].[t] ADD [c] VARCHAR(50).
      return "ALTER TABLE " + getQualifiedName(statement.getTable()) + " ADD " + quote(column.columnName) + " " + column.sqlType;
    }
    if (statement instanceof CreateTableStatement) {
      // Create statements go through CreateTableBuilder in this dialect's context; every other
      // kind goes through toSql.
      CreateTableBuilder create = new CreateTableBuilder(sqlContext);
      create.setTable(statement.getTable());
      SqlBuilder builder = SqlBuilder.forBuilder(create);
      builder.setContext(sqlContext);
      return builder.build(statement);
    }
    return toSql(statement);
  }

  /** The statement in the database's quoting, each parameter a ? in its order. */
  public String toSql(SqlStatement statement) throws Exception {
    SqlWriter writer = SqlWriter.create();
    writer.setDialect(this);
    writer.setParameterMark(getQuoteRule().parameterMark);
    writer.write(statement);
    return writer.getText();
  }

  public StatementHandle prepare(QueryRequest request) throws Exception {
    return new StatementHandle(connection.prepareStatement(toSql(request.getStatement())));
  }

  /** Runs the statement with the parameters in order: its rows, or its update count. */
  public SelectStatement execute(StatementHandle handle, ParameterList<QueryParameter> parameters, int mode) throws Exception {
    PreparedStatement statement = handle.statement;
    for (int i = 0; i < parameters.size(); i++) {
      // JDBC parameters count from 1; each value is converted to what bindType picks for its
      // declared type.
      bind(statement, i + 1, parameters.get(i).getValue(), bindType(parameters.get(i).getDataType()));
    }
    // false means the statement gave an update count rather than rows; an empty table then carries
    // that count.
    if (!statement.execute()) {
      return new ResultTable(new ColumnMeta[0], new ArrayList<ResultRow>(), statement.getUpdateCount());
    }
    // All rows are read into memory before the result set closes, so the table outlives the
    // statement.
    try (ResultSet rs = statement.getResultSet()) {
      ColumnMeta[] columns = new ColumnMeta[rs.getMetaData().getColumnCount()];
      for (int i = 0; i < columns.length; i++) {
        // Both name fields take the label, so callers see a column's alias.
        columns[i] = new ColumnMeta(null, null, rs.getMetaData().getColumnLabel(i + 1), rs.getMetaData().getColumnLabel(i + 1), rs.getMetaData().getColumnType(i + 1), 2000);
      }
      ResultTable table = new ResultTable(columns, (ConnectionContext) null);
      while (rs.next()) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < row.length; i++) {
          // Every value is read as text, whatever the column's type; bind turns text back into the
          // type when rows are written.
          row[i] = rs.getString(i + 1);
        }
        table.addRow(row);
      }
      return table;
    }
  }

  /** A connection of its own to the cache database, to run the request on. */
  public ConnectionContext openConnection(QueryRequest request) throws SQLException {
    // A new connection from the same address, so the request does not run on the dialect's shared
    // connection.
    return new ConnectionContext(context.url, DriverManager.getConnection(context.url), request);
  }

  /**
   * Runs a request (or the request of a connection of its own) as the database's SQL; the
   * handler, when given, limits the rows read.
   */
  public SelectStatement execute(Object request, ResultHandler handler, int mode) throws Exception {
    // A ConnectionContext brings its own connection and request; anything else must be a
    // QueryRequest and runs on the shared connection.
    ConnectionContext own = request instanceof ConnectionContext ? (ConnectionContext) request : null;
    QueryRequest run = own != null ? own.request : (QueryRequest) request;
    try (PreparedStatement statement = (own != null ? own.connection : connection).prepareStatement(translate(run.getStatement()))) {
      // For JDBC, 0 means no limit; a handler's maxRows caps the rows read.
      statement.setMaxRows(handler == null ? 0 : handler.maxRows);
      return execute(new StatementHandle(statement), new ParameterList<QueryParameter>(), mode);
    }
  }

  /** The rows of SELECT * FROM the table. */
  public SelectStatement read(TableName table) throws Exception {
    SelectQuery all = new SelectQuery(sqlContext);
    all.setTable(table);
    all.getTables().add(table);
    all.getColumns().add(new ColumnReference(null, "*"));
    // Run with no parameters; the whole table is read into memory.
    return execute(prepare(new QueryRequest(all, 0)), new ParameterList<QueryParameter>(), 0);
  }

  /** Runs a statement that gives no rows. */
  void execute(String sql) throws SQLException {
    // The statement is closed after each run, and any result is dropped.
    try (Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  /**
   * Binds a value as the JDBC type, converted first from the text rows hold to that type's Java
   * type: a number through NumericValueCaster, a date or time from its ISO text, a truth value.
   */
  static void bind(PreparedStatement statement, int index, Object value, int sqlType) throws Exception {
    if (value == null) {
      // A null is bound with setNull and its type, and is never converted.
      statement.setNull(index, sqlType);
      return;
    }
    boolean numeric = List.of(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL).contains(sqlType);
    // Dates and times are parsed from text into milliseconds, as Timestamp, Date and Time take
    // them; no other type is parsed.
    long instant = List.of(Types.TIMESTAMP, Types.DATE, Types.TIME).contains(sqlType) ? DateTimeValue.parse(value.toString()).getInstant() : 0;
    // Boolean.valueOf gives true only for "true" in any case, so "1" or "yes" bind as false; any
    // other type is passed as it is, with its code.
    statement.setObject(index, numeric ? new NumericValueCaster(sqlType).cast(value, null) : sqlType == Types.TIMESTAMP ? new Timestamp(instant)
        : sqlType == Types.DATE ? new Date(instant) : sqlType == Types.TIME ? new Time(instant)
        : sqlType == Types.BOOLEAN || sqlType == Types.BIT ? (Object) Boolean.valueOf(value.toString()) : value, sqlType);
  }

  /**
   * Copies the rows into the table (made when it does not exist, and then filled): with key
   * columns through a temporary table merged into it, else by replacing its rows of the config's
   * scope. With operation 1 the table first gains the columns it lacks.
   */
  public TransferResult transfer(SelectStatement rows, TableName table, TransferConfig config) throws Exception {
    ColumnMeta[] columns = rows.getColumns();
    Integer[] indexes = new Integer[columns.length];
    boolean keys = false;
    for (int i = 0; i < columns.length; i++) {
      indexes[i] = i;
      // Each column maps to its own index; keys notes whether any source column is a key.
      keys |= columns[i].isKey();
    }
    TransferSource source = new TransferSource(this);
    TransferOptions log = new TransferOptions(new DebugLog());
    // ignoreCase is set from caseSensitive for every step below, replacing what the config held.
    config.ignoreCase = !config.caseSensitive;
    boolean exists = TableHelper.tableExists(this, table);
    // A new table is only filled: it has no rows to merge or delete.
    if (!exists) {
      TableHelper.createTable(this, table, columns, "", null, config);
    } else if (config.hasOperation(1)) {
      addColumns(table, columns, config);
    }
    if (exists && keys) {
      config.createFromSource = !options.createLikeSupported;
      return new TempTableTransfer(source, log, 0).transferRows(rows, table, columns, indexes, config);
    } else if (exists) {
      StringBuilder where = new StringBuilder();
      // A scope {region=EU, kind=A} gives WHERE [region] = ? AND [kind] = ?; an empty scope
      // deletes every row of the table.
      config.scope.keySet().forEach(name -> where.append(where.length() == 0 ? " WHERE " : " AND ").append(quote(name)).append(" = ?"));
      try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + getQualifiedName(table) + where)) {
        int i = 0;
        // The same map iterates entrySet in the order of keySet above, so each ? gets its own
        // value.
        for (Map.Entry<String, String> value : config.scope.entrySet()) {
          // Each scope value, held as text, is bound as the type of the source column of that
          // name, found under ignoreCase.
          bind(delete, ++i, value.getValue(), bindType(columns[TableHelper.findColumn(columns, value.getKey(), config.ignoreCase)].getDataType()));
        }
        delete.execute();
      }
    }
    // New tables, and existing tables without keys once their scope is cleared, are filled by
    // batch insert.
    return new BulkInsertStatement(source, log, 0).transferRows(rows, table, columns, indexes, config);
  }

  /** Adds the source's columns that the table lacks, each by an ALTER TABLE ... ADD. */
  private void addColumns(TableName table, ColumnMeta[] columns, TransferConfig config) throws Exception {
    ArrayList<String> names = new ArrayList<String>();
    // A null column pattern asks the metadata for every column.
    try (ResultSet rs = connection.getMetaData().getColumns(table.getCatalog(), table.getSchema(), table.getName(), null)) {
      while (rs.next()) {
        names.add(rs.getString("COLUMN_NAME"));
      }
    }
    for (ColumnMeta column : columns) {
      // Under ignoreCase, Name and NAME count as one column.
      if (names.stream().noneMatch(n -> config.ignoreCase ? n.equalsIgnoreCase(column.getName()) : n.equals(column.getName()))) {
        AlterTableStatement.Alteration add = new AlterTableStatement.Alteration(AlterationType.ADD_COLUMN, definitionOf(table, column));
        // One ALTER TABLE per missing column, each run at once.
        execute(translate(new AlterTableStatement(sqlContext, table, add)));
      }
    }
  }

  /** The definition of a column of the table: the database's type for its JDBC type, sized; a key column not null. */
  ColumnDataType definitionOf(TableName table, ColumnMeta column) {
    ColumnDataType definition = new ColumnDataType();
    definition.columnName = column.getName();
    definition.tableName = table.getName();
    // The size fills the {0} of the format: VARCHAR({0}) with size 50 gives VARCHAR(50), and a
    // type with no size keeps its bare name.
    definition.sqlType = StringUtil.format(typeOf(column.getDataType()).createFormat, column.getSize());
    definition.primaryKey = column.isKey();
    // Key columns are primary key and not null; every other column allows null.
    definition.nullable = !column.isKey();
    return definition;
  }

  /** Makes the temporary table like the target, without rows; replace drops one that is there. */
  public TableName createTempTable(TableName target, TableName temp, boolean replace, TransferConfig config) throws Exception {
    if (replace && TableHelper.tableExists(this, temp)) {
      TableHelper.dropTable(this, temp);
    }
    // WHERE 1 = 0 copies the target's columns without a single row.
    execute("CREATE TABLE " + getQualifiedName(temp) + " AS SELECT * FROM " + getQualifiedName(target) + " WHERE 1 = 0");
    return temp;
  }

  /**
   * Merges the rows of the source table into the destination by its key: DuplicateRowUpdater
   * updates the rows that match, then the rows with no match are inserted.
   */
  public void mergeTables(TableName source, TableName destination, TransferConfig config) throws Exception {
    ArrayList<String> keys = new ArrayList<String>();
    // The key is the destination's primary key from the metadata, not the source's key marks.
    try (ResultSet rs = connection.getMetaData().getPrimaryKeys(destination.getCatalog(), destination.getSchema(), destination.getName())) {
      while (rs.next()) {
        keys.add(rs.getString("COLUMN_NAME"));
      }
    }
    SelectStatement rows = read(source);
    // The array is cloned, so rows.getColumns() still gives the original types read in the loop
    // below.
    ColumnMeta[] columns = rows.getColumns().clone();
    Integer[] indexes = new Integer[columns.length];
    StringBuilder names = new StringBuilder();
    StringBuilder match = new StringBuilder();
    for (int i = 0; i < columns.length; i++) {
      indexes[i] = i;
      // Key names match ignoring case, whatever config.ignoreCase says.
      boolean key = keys.stream().anyMatch(columns[i].getName()::equalsIgnoreCase);
      // Each column keeps only its name, its key mark and its type.
      columns[i] = new ColumnMeta.Builder().setName(columns[i].getName()).setKey(key).build();
      columns[i].dataType = rows.getColumns()[i].getDataType();
      names.append(i > 0 ? ", " : "").append(quote(columns[i].getName()));
      if (key) {
        String name = quote(columns[i].getName());
        // Keys id and part give d.[id] = s.[id] AND d.[part] = s.[part].
        match.append(match.length() > 0 ? " AND " : "").append("d.").append(name).append(" = s.").append(name);
      }
    }
    // Matching rows are updated first; the INSERT then adds only source rows whose key has no
    // match in the destination.
    new DuplicateRowUpdater(new TransferSource(this), new TransferOptions(new DebugLog()), 0).transferRows(rows, destination, columns, indexes, config);
    execute("INSERT INTO " + getQualifiedName(destination) + " (" + names + ") SELECT " + names + " FROM " + getQualifiedName(source)
        + " s WHERE NOT EXISTS (SELECT 1 FROM " + getQualifiedName(destination) + " d WHERE " + match + ")");
  }

  /** The clause of a column's default: none for a column that must have a value, else NULL. */
  public String getDefaultClause(boolean notNull) {
    return notNull ? "" : "DEFAULT NULL";
  }

  /** The name a table is made under; the base database takes it as it is. */
  public TableName prepareTable(TableName table, boolean temporary) {
    return table;
  }

  /** What the statements of a transfer hold, so that transfers on one database run one at a time. */
  public Object getLock() {
    // One lock per connection, shared with any copy made by copy().
    return connection;
  }

  public Locale getLocale() {
    return Locale.getDefault();
  }

  /** The id of the database in the log: its address. */
  public Object getId() {
    // null for DEFAULT, which has no context.
    return context == null ? null : context.url;
  }

  public boolean isAutoCommit() throws SQLException {
    return connection.getAutoCommit();
  }

  /** JDBC has no bulk copy, and no database here offers one: rows go in prepared batches. */
  public BaseTransfer.BulkCopy createBulkCopy(Object mode, Object options) {
    return null;
  }

  /** Before rows are written to a table: the base database needs nothing done. */
  public void beforeInsert(TableName table, TransferConfig config) {
  }

  /** After rows are written to a table: the base database needs nothing done. */
  public void afterInsert(TableName table, TransferConfig config) {
  }
}
