package LorraRex;

/**
 * A SQL statement: its table, its column list (the SET list, the INSERT values, the procedure
 * arguments, the select list), its WHERE condition and its parameters. DELETE and EXEC statements
 * are plain statements of that operation; the other kinds have classes of their own.
 */
public class SqlStatement implements Cloneable {
  protected String tableName;
  protected TableName tableReference;
  protected SqlContext options;
  private OperationType operation;
  private ParameterList<ColumnReference> columns = new ParameterList<ColumnReference>();
  private SqlExpression where;
  private ParameterList<ParameterName> parameters = new ParameterList<ParameterName>();
  private final ResultRow properties = new ValueStore();
  private String sql;

  public SqlStatement(SqlContext context) {
    this.options = context;
  }

  public SqlStatement(SqlContext context, OperationType operation) {
    this(context);
    this.operation = operation;
  }

  /** SQL of a database that is run as it is written, with its parameters (or null). */
  public SqlStatement(String sql, ParameterList<ParameterName> parameters, OperationType operation) {
    // The context stays null for statements that are given as SQL text.
    this(null, operation);
    this.sql = sql;
    // A null list keeps the empty one, so getParameters is not null after this constructor.
    if (parameters != null) {
      this.parameters = parameters;
    }
  }

  /** The SQL the statement was given as, or null when it is a tree. */
  public String getSql() {
    return sql;
  }

  public OperationType getOperation() {
    // An operation that was set wins. Otherwise the subclass decides, and a plain statement
    // without one is UNKNOWN.
    if (operation != null) {
      return operation;
    }
    if (this instanceof SelectQuery) {
      return OperationType.SELECT;
    }
    if (this instanceof InsertCommand) {
      return OperationType.INSERT;
    }
    return this instanceof UpdateStatement ? OperationType.UPDATE : OperationType.UNKNOWN;
  }

  /** The table, or for EXEC the procedure, by its own name. */
  public String getName() {
    return tableName;
  }

  public TableName getTable() {
    return tableReference;
  }

  public void setTable(TableName table) {
    this.tableReference = table;
    // Keeps the name in step with the reference; a null table clears both.
    this.tableName = table == null ? null : table.getName();
  }

  public ParameterList<ColumnReference> getColumns() {
    return columns;
  }

  public void setColumns(ParameterList<ColumnReference> columns) {
    this.columns = columns;
  }

  public SqlExpression getWhereClause() {
    return where;
  }

  public void setWhereClause(SqlExpression where) {
    this.where = where;
  }

  /** ANDs a condition onto the WHERE condition. */
  public void addWhereClause(SqlExpression condition) {
    // With no condition yet, the new one stands alone rather than being ANDed with null.
    setWhereClause(getWhereClause() == null ? condition : new BinaryCondition(getWhereClause(), LogicalOperator.And, condition));
  }

  public WhereClause getWhere() {
    // Each call gives a new view of this statement's condition; the view holds no state of its
    // own.
    return new WhereClause();
  }

  /** The parameters of the statement, in the order they appear. */
  public ParameterList<ParameterName> getParameters() {
    return parameters;
  }

  /** Settings that go with the statement, such as the ProjectId or RepositoryId to run it for. */
  public ResultRow getProperties() {
    return properties;
  }

  public SqlContext getOptions() {
    return options;
  }

  public void accept(Visitor visitor) throws Exception {
    // Visits in order: the statement, its table, each column, then the WHERE condition. The table
    // and WHERE are passed even when null.
    visitor.visit(this);
    visitor.visit(tableReference);
    for (ColumnReference column : getColumns()) {
      visitor.visit(column);
    }
    visitor.visit(getWhereClause());
  }

  protected void copyFrom(SqlStatement source) {
    tableName = source.tableName;
    // The table, columns and WHERE are cloned, so edits to the copy leave the source alone.
    // Options are shared, and parameters is a new list of the same objects.
    tableReference = source.tableReference == null ? null : (TableName) source.tableReference.clone();
    options = source.options;
    operation = source.operation;
    sql = source.sql;
    columns = new ParameterList<ColumnReference>();
    for (ColumnReference c : source.columns) {
      columns.add((ColumnReference) c.clone());
    }
    where = source.where == null ? null : (SqlExpression) source.where.clone();
    parameters = new ParameterList<ParameterName>();
    parameters.addAll(source.parameters);
  }

  @Override
  public Object clone() {
    // The copy is a plain SqlStatement whose properties start empty; copyFrom does not carry them
    // over.
    SqlStatement copy = new SqlStatement(options);
    copy.copyFrom(this);
    return copy;
  }

  /** The WHERE condition of the statement, read and replaced in place. */
  public class WhereClause {
    public SqlExpression getCondition() {
      return getWhereClause();
    }

    public void setCondition(SqlExpression condition) {
      setWhereClause(condition);
    }
  }
}
