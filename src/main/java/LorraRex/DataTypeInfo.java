package LorraRex;

/**
 * A column type of a database, as its type list gives it: its name, its JDBC type (and the
 * standard one when that is the database's own code), size, the format of a column of that type
 * ({0} for the size), the names of its parameters, its generic name, whether its size is fixed,
 * whether columns map to it, and its scales and precisions.
 */
public class DataTypeInfo {
  public String typeName;
  public int dataType;
  /**
   * This holds the standard JDBC code when dataType holds the database's own code.
   */
  public int sqlDataType;
  public int precision;
  /**
   * For example, "VARCHAR({0})" with size 50 gives VARCHAR(50).
   */
  public String createFormat;
  public String createParams;
  public String genericTypeName;
  public boolean fixedSize;
  /**
   * This is true unless a type is marked otherwise.
   */
  public boolean mappable = true;
  /**
   * The scales and precisions are kept as text as the type list gives them, and are null when not
   * set.
   */
  public String maxScale;
  public String minScale;
  public String maxPrecision;
  public String minPrecision;
  public String defaultPrecision;
  public String defaultScale;
  /** How the type list of a catalog (SqlTypeCatalog) describes the type. */
  public boolean nullable;
  public boolean caseSensitive;
  public String localTypeName;
}
