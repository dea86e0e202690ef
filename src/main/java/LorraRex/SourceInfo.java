package LorraRex;

/**
 * Where a table's definition comes from: the schema that defines it.
 */
public class SourceInfo {
  private final String schemaName;

  /**
   * The schema name is kept as given, unquoted.
   */
  public SourceInfo(String schemaName) {
    this.schemaName = schemaName;
  }

  public String getSchemaName() {
    return schemaName;
  }
}
