package LorraRex;

/**
 * The columns a query selects.
 */
public class FieldList {
  public final ParameterList<ColumnReference> fields;

  public FieldList(ParameterList<ColumnReference> fields) {
    this.fields = fields;
  }
}
