package LorraRex;

/**
 * A schema of a catalog.
 */
public class SchemaInfo {
  public final String name;

  /**
   * The name is kept as given and cannot change.
   */
  public SchemaInfo(String name) {
    this.name = name;
  }
}
