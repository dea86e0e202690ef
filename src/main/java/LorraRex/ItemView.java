package LorraRex;

/**
 * An item as a response formatter sees it.
 */
public class ItemView {
  private final BaseContext item;

  public ItemView(BaseContext item) {
    // Kept as given; getItem returns this same instance.
    this.item = item;
  }

  /** Whether the view is the response's own item, which no formatter here reads. */
  public void setRoot(boolean root) {
  }

  public BaseContext getItem() {
    return item;
  }
}
