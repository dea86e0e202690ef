package LorraRex;

/**
 * A node of a schema definition tree.
 */
public abstract class SchemaNode implements Cloneable {
  protected Schema schema;

  protected SchemaNode(Schema schema) {
    this.schema = schema;
  }

  public abstract void process(NodeProcessor processor) throws Exception;

  /**
   * Only the schema is copied here.
   */
  protected void copyFrom(SchemaNode other) {
    schema = other.schema;
  }
}
