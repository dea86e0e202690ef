package LorraRex;

/**
 * A column type of a database, as its type list gives it: its name, JDBC type, size, and the
 * format of a column of that type ({0} for the size).
 */
public class DataTypeInfo {
  public String typeName;
  public int dataType;
  public String precision;
  public String createFormat;
  public String createParams;
}
