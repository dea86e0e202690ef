package LorraRex;

/**
 * The OUTPUT clause of a statement: the items it returns.
 */
public class OutputClause implements Cloneable {
  private final ParameterList<ColumnReference> items;

  public OutputClause(ParameterList<ColumnReference> items) {
    this.items = items;
  }

  @Override
  public Object clone() {
    // Each item is cloned, so changing a copy's columns leaves this clause's items unchanged.
    ParameterList<ColumnReference> copy = new ParameterList<ColumnReference>();
    for (ColumnReference c : items) {
      copy.add((ColumnReference) c.clone());
    }
    return new OutputClause(copy);
  }
}
