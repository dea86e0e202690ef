package LorraRex;

/**
 * An item handed to a procedure.
 */
public class ItemContext {
  private final BaseContext item;

  public ItemContext(BaseContext item) {
    // Kept as given; getItem returns this same instance.
    this.item = item;
  }

  public BaseContext getItem() {
    return item;
  }

  /** The columns the item is asked for, which no procedure here reads. */
  public void setColumns(String columns) {
  }
}
