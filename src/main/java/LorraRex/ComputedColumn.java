package LorraRex;

/**
 * A select item computed from an expression rather than read from a column; its name is its
 * alias.
 */
public class ComputedColumn extends ColumnReference {
  private SqlExpression expression;

  public ComputedColumn(SqlExpression expression, String alias) {
    // The alias stands as the column name, with no table.
    super(null, alias);
    this.expression = expression;
  }

  public SqlExpression getExpression() {
    return expression;
  }

  @Override
  public Object clone() {
    ComputedColumn c = (ComputedColumn) super.clone();
    // A deep copy; expression must not be null.
    c.expression = (SqlExpression) expression.clone();
    return c;
  }
}
