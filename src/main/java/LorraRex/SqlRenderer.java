package LorraRex;

/**
 * Turns a query into SQL text.
 */
public abstract class SqlRenderer {
  /**
   * SqlWriter calls this for SELECTs nested in INSERT and UPDATE statements.
   */
  public abstract String toSql(SelectQuery query) throws Exception;
}
