package LorraRex;

/**
 * A statement as a procedure is asked to run it: the statement and what it does.
 */
public class QueryRequest {
  private final SqlStatement statement;
  private final int mode;

  /**
   * statement: a SqlStatement or a parsed StatementInfo. An INSERT or UPDATE is taken as a copy
   * whose parameters are its columns with the values they are given.
   */
  public QueryRequest(Object statement, int mode) {
    // A StatementInfo is unwrapped. Any other non-null object must be a SqlStatement, or the cast
    // throws ClassCastException.
    SqlStatement s = statement instanceof StatementInfo ? ((StatementInfo) statement).getStatement() : (SqlStatement) statement;
    if (s instanceof InsertCommand || s instanceof UpdateStatement) {
      s = (SqlStatement) s.clone();
      // The parameters are rebuilt on the clone, not on the statement given.
      s.getParameters().clear();
      for (ColumnReference c : s.getColumns()) {
        // Only columns whose value is a named parameter become parameters. A column given a
        // literal adds none.
        if (c instanceof ParameterValue && ((ParameterValue) c).getValue() instanceof ParameterName) {
          // Example: Title = @t gives a parameter named Title that holds @t's value.
          ParameterName column = new ParameterName(c.getColumnName());
          column.setValue(((ParameterName) ((ParameterValue) c).getValue()).getValue());
          s.getParameters().add(column);
        }
      }
    }
    this.statement = s;
    this.mode = mode;
  }

  public SqlStatement getStatement() {
    return statement;
  }

  public OperationType getOperation() {
    // A null statement reports UNKNOWN.
    return statement == null ? OperationType.UNKNOWN : statement.getOperation();
  }

  public boolean isProcedureCall() {
    return getOperation() == OperationType.EXECUTE;
  }

  public InsertCommand getInsert() {
    return statement instanceof InsertCommand ? (InsertCommand) statement : null;
  }

  public UpdateStatement getUpdate() {
    return statement instanceof UpdateStatement ? (UpdateStatement) statement : null;
  }
}
