package LorraRex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The SQL of a database: how names are quoted, and for an open cache database (CacheConnection)
 * its types, how statements run on it and how rows are copied into its tables. The default quotes
 * with brackets.
 */
public class SqlDialect implements Cloneable {
  public static SqlDialect DEFAULT = new SqlDialect();

  /** What the database can do. */
  public static class Options {
    public boolean nativeQuerySupported;
    /** Whether a temporary table is made like its target (createTempTable) rather than from the source's columns. */
    public boolean createLikeSupported = true;
    /** Whether parameters keep their raw names in the log. */
    public boolean useRawNames;
  }

  /** The open cache database; null for DEFAULT. */
  protected java.sql.Connection connection;
  protected Vector dataTypes;
  protected Options options = createOptions();
  protected SqlContext sqlContext = new SqlContext(this);
  public QueryContext info;
  private ConnectionContext context;
  private String openQuote = "[";
  private String closeQuote = "]";

  public SqlDialect() {
  }

  public SqlDialect(ConnectionContext context) {
    this.context = context;
    this.connection = context.connection;
  }

  public SqlDialect copy() {
    try {
      return (SqlDialect) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The dialect of the cache database of the connection: CacheDriver is loaded when given,
   * CacheConnection opened; null without a CacheConnection.
   */
  public static SqlDialect forCache(ConnectionInfo info) throws ProcessingException {
    String url = info.getProperty("CacheConnection");
    if (StringUtil.isNullOrEmpty(url)) {
      return null;
    }
    try {
      if (!StringUtil.isNullOrEmpty(info.getProperty("CacheDriver"))) {
        Class.forName(info.getProperty("CacheDriver"));
      }
      SqlDialect dialect = new SqlDialect(new ConnectionContext(url, java.sql.DriverManager.getConnection(url)));
      dialect.initialize(true);
      return dialect;
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
  }

  /** Reads what the database is: its quote string and its types. */
  protected void initialize(boolean check) throws Exception {
    options = createOptions();
    String quote = connection.getMetaData().getIdentifierQuoteString();
    openQuote = quote == null || quote.isBlank() ? "" : quote;
    closeQuote = openQuote;
    dataTypes = getTypes();
  }

  protected Options createOptions() {
    return new Options();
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
        type.precision = rs.getString("PRECISION");
        type.createParams = rs.getString("CREATE_PARAMS");
        // A required length ("LENGTH", "(M)") takes the column's size; optional ones are left out.
        boolean sized = type.createParams != null && type.createParams.toUpperCase().matches("\\(?(M|LENGTH)\\)?");
        type.createFormat = type.typeName + (sized ? "({0})" : "");
        types.add(type);
      }
    }
    return types;
  }

  /** The database's first type of the JDBC type, else its first character type. */
  DataTypeInfo typeOf(int sqlType) {
    for (int wanted : new int[]{sqlType, Types.VARCHAR}) {
      for (Object type : dataTypes) {
        if (((DataTypeInfo) type).dataType == wanted) {
          return (DataTypeInfo) type;
        }
      }
    }
    throw new IllegalStateException("The database has no character type.");
  }

  /** A name as the database reads it whatever characters it holds. */
  public String quote(String name) {
    return openQuote + escapeString(name, openQuote, closeQuote) + closeQuote;
  }

  /** The name with each closing quote doubled. */
  public String escapeString(String data, String openQuote, String closeQuote) {
    return StringUtil.isNullOrEmpty(closeQuote) || data == null ? data : data.replace(closeQuote, closeQuote + closeQuote);
  }

  public QuoteRule getQuoteRule() {
    return new QuoteRule(openQuote + "%s" + closeQuote, "?", true, false, false, false, false);
  }

  /** The table's name with its schema and catalog, each quoted. */
  public String getQualifiedName(TableName table) {
    StringBuilder sb = new StringBuilder();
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
    if (!columns.isEmpty()) {
      builder.setTable(TableName.builder(null, null, columns.get(0).tableName).build());
    }
    return builder.buildPrimaryKeyClause(columns);
  }

  /** The statement as the database's SQL. */
  public String translate(SqlStatement statement) throws Exception {
    if (statement instanceof CreateTableStatement) {
      CreateTableBuilder create = new CreateTableBuilder(sqlContext);
      create.setTable(statement.getTable());
      SqlBuilder builder = SqlBuilder.forBuilder(create);
      builder.setContext(sqlContext);
      return builder.build(statement);
    }
    return toSql(statement);
  }

  /** The statement in the database's quoting, each parameter @pN a ? in its order. */
  public String toSql(SqlStatement statement) throws Exception {
    SqlWriter writer = SqlWriter.create();
    writer.setDialect(this);
    writer.write(statement);
    return writer.getText().replaceAll("@p\\d+", "?");
  }

  public StatementHandle prepare(QueryRequest request) throws Exception {
    return new StatementHandle(connection.prepareStatement(toSql(request.getStatement())));
  }

  /** Runs the statement with the parameters in order: its rows, or its update count. */
  public SelectStatement execute(StatementHandle handle, ParameterList<QueryParameter> parameters, int mode) throws Exception {
    PreparedStatement statement = handle.statement;
    for (int i = 0; i < parameters.size(); i++) {
      bind(statement, i + 1, parameters.get(i).getValue(), typeOf(parameters.get(i).getDataType()).dataType);
    }
    if (!statement.execute()) {
      return new ResultTable(new ColumnMeta[0], new ArrayList<ResultRow>(), statement.getUpdateCount());
    }
    try (ResultSet rs = statement.getResultSet()) {
      ColumnMeta[] columns = new ColumnMeta[rs.getMetaData().getColumnCount()];
      for (int i = 0; i < columns.length; i++) {
        columns[i] = new ColumnMeta(null, null, rs.getMetaData().getColumnLabel(i + 1), rs.getMetaData().getColumnLabel(i + 1), rs.getMetaData().getColumnType(i + 1), 2000);
      }
      ResultTable table = new ResultTable(columns, (ConnectionContext) null);
      while (rs.next()) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < row.length; i++) {
          row[i] = rs.getString(i + 1);
        }
        table.addRow(row);
      }
      return table;
    }
  }

  /** Runs a statement that gives no rows. */
  void execute(String sql) throws SQLException {
    try (java.sql.Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  /** Binds a value as the JDBC type: a number through NumericValueCaster, as rows hold text. */
  static void bind(PreparedStatement statement, int index, Object value, int sqlType) throws Exception {
    if (value == null) {
      statement.setNull(index, sqlType);
      return;
    }
    boolean numeric = List.of(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL).contains(sqlType);
    statement.setObject(index, numeric ? new NumericValueCaster(sqlType).cast(value, null) : value, sqlType);
  }

  /**
   * Copies the rows into the table (made when it does not exist, and then filled): with key
   * columns through a temporary table merged into it, else by replacing its rows.
   */
  public TransferResult transfer(SelectStatement rows, TableName table, TransferConfig config) throws Exception {
    ColumnMeta[] columns = rows.getColumns();
    Integer[] indexes = new Integer[columns.length];
    boolean keys = false;
    for (int i = 0; i < columns.length; i++) {
      indexes[i] = i;
      keys |= columns[i].isKey();
    }
    TransferSource source = new TransferSource(this);
    TransferOptions log = new TransferOptions(new DebugLog());
    if (!TableHelper.tableExists(this, table)) {
      TableHelper.createTable(this, table, columns, "", null, config);
    } else if (keys) {
      config.createFromSource = !options.createLikeSupported;
      return new TempTableTransfer(source, log, 0).transferRows(rows, table, columns, indexes, config);
    } else {
      execute("DELETE FROM " + getQualifiedName(table));
    }
    return new BulkInsertStatement(source, log, 0).transferRows(rows, table, columns, indexes, config);
  }

  /** Makes the temporary table like the target, without rows; replace drops one that is there. */
  public TableName createTempTable(TableName target, TableName temp, boolean replace, TransferConfig config) throws Exception {
    if (replace && TableHelper.tableExists(this, temp)) {
      TableHelper.dropTable(this, temp);
    }
    execute("CREATE TABLE " + getQualifiedName(temp) + " AS SELECT * FROM " + getQualifiedName(target) + " WHERE 1 = 0");
    return temp;
  }

  /**
   * Merges the rows of the source table into the destination by its key: DuplicateRowUpdater
   * updates the rows that match, then the rows with no match are inserted.
   */
  public void mergeTables(TableName source, TableName destination, TransferConfig config) throws Exception {
    ArrayList<String> keys = new ArrayList<String>();
    try (ResultSet rs = connection.getMetaData().getPrimaryKeys(destination.getCatalog(), destination.getSchema(), destination.getName())) {
      while (rs.next()) {
        keys.add(rs.getString("COLUMN_NAME"));
      }
    }
    SelectQuery all = new SelectQuery(sqlContext);
    all.setTable(source);
    all.getTables().add(source);
    all.getColumns().add(new ColumnReference(null, "*"));
    SelectStatement rows = execute(prepare(new QueryRequest(all, 0)), new ParameterList<QueryParameter>(), 0);
    ColumnMeta[] columns = rows.getColumns();
    Integer[] indexes = new Integer[columns.length];
    StringBuilder names = new StringBuilder();
    StringBuilder match = new StringBuilder();
    for (int i = 0; i < columns.length; i++) {
      indexes[i] = i;
      boolean key = keys.stream().anyMatch(columns[i].getName()::equalsIgnoreCase);
      columns[i] = new ColumnMeta.Builder().setName(columns[i].getName()).setKey(key).build();
      columns[i].dataType = rows.getColumns()[i].getDataType();
      names.append(i > 0 ? ", " : "").append(quote(columns[i].getName()));
      if (key) {
        String name = quote(columns[i].getName());
        match.append(match.length() > 0 ? " AND " : "").append("d.").append(name).append(" = s.").append(name);
      }
    }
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
    return connection;
  }

  public Locale getLocale() {
    return Locale.getDefault();
  }

  /** The id of the database in the log: its address. */
  public Object getId() {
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
