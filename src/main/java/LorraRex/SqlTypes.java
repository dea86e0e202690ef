package LorraRex;

import java.sql.JDBCType;

/**
 * Names of JDBC types.
 */
public class SqlTypes {
  /** The name of a java.sql.Types code, such as VARCHAR for 12. */
  public static String typeName(int type) {
    // Throws IllegalArgumentException for a code JDBCType does not define.
    return JDBCType.valueOf(type).getName();
  }
}
