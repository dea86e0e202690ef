package LorraRex;

import java.sql.Types;

/**
 * A value bound to a parameter of a prepared statement, with the JDBC type of its column.
 */
public class QueryParameter {
  private final String name;
  private Object value;
  /**
   * Stays VARCHAR until setDataType gives the column's JDBC type.
   */
  private int dataType = Types.VARCHAR;

  public QueryParameter(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  /**
   * The value can change, but the name is fixed.
   */
  public void setValue(Object value) {
    this.value = value;
  }

  public int getDataType() {
    return dataType;
  }

  public void setDataType(int dataType) {
    this.dataType = dataType;
  }
}
