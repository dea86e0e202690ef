package LorraRex;

/**
 * A column of a statement, with the value it is given where there is one (SET a = 1, an INSERT
 * value, a procedure argument).
 */
public class ParameterValue extends ColumnReference {
  private SqlExpression value;

  public ParameterValue(String name) {
    this(null, name, null);
  }

  public ParameterValue(String name, SqlExpression value) {
    this(null, name, value);
  }

  public ParameterValue(String table, String name, SqlExpression value) {
    super(table, name);
    this.value = value;
  }

  public SqlExpression getValue() {
    return value;
  }

  @Override
  public Object clone() {
    ParameterValue c = (ParameterValue) super.clone();
    // The value expression is cloned too; a ParameterName clones to itself, so bound parameters
    // stay shared between copies.
    c.value = value == null ? null : (SqlExpression) value.clone();
    return c;
  }
}
