package LorraRex;

/**
 * A column of a listing's layout: its name, size and JDBC type.
 */
public class ColumnSpec {
  public final String name;
  public final int size;
  /**
   * A java.sql.Types value, as in ColumnMeta.
   */
  public final int type;

  public ColumnSpec(String name, int size, int type) {
    this.name = name;
    this.size = size;
    this.type = type;
  }
}
