package LorraRex;

/**
 * Writes the constraints of a CREATE TABLE.
 */
public abstract class ConstraintBuilder {
  /** The key constraint over the columns marked primaryKey, or null when none is. */
  public abstract String buildPrimaryKeyClause(ParameterList<ColumnDataType> columns) throws Exception;
}
