package LorraRex;

/**
 * The SQL of a database: how names are quoted. The default quotes with brackets.
 */
public class SqlDialect implements Cloneable {
  public static SqlDialect DEFAULT = new SqlDialect();

  public SqlDialect() {
  }

  public SqlDialect copy() {
    try {
      return (SqlDialect) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A name as the database reads it whatever characters it holds. */
  public String quote(String name) {
    return "[" + name.replace("]", "]]") + "]";
  }
}
