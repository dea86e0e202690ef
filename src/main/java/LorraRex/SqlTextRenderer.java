/*
 * Renders a SelectQuery to SQL text through a SqlWriter, using the dialect returned by copy() on
 * the given dialect, or on DEFAULT when the argument is null.
 */
package LorraRex;

/**
 * Renders a query expression as SQL text.
 */
class SqlTextRenderer extends SqlRenderer {

  private SqlDialect dialect;

  public SqlTextRenderer(SqlDialect dialect) {
    if (dialect == null) {
      this.dialect = SqlDialect.DEFAULT.copy();
    } else {
      this.dialect = dialect.copy();
    }
  }

  @Override
  public String toSql(SelectQuery queryExpression) throws Exception {
    SqlWriter writer = SqlWriter.forRenderer(this);
    writer.setDialect(dialect); 
    writer.write(queryExpression);
    return writer.getText();
  }
}
