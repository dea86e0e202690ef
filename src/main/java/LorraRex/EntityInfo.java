package LorraRex;

/**
 * An entity set of an OData service: the name of its type, and its own name, the table's.
 */
public class EntityInfo {
  public final String name;
  public final String table;

  /**
   * Both names are stored as given, with no case folding or checks.
   */
  public EntityInfo(String name, String table) {
    this.name = name;
    this.table = table;
  }
}
