package LorraRex;

/**
 * An item as a response formatter sees it; the root view is the response's own item.
 */
public class ItemView {
  private final BaseContext item;
  private boolean root = true;

  public ItemView(BaseContext item) {
    this.item = item;
  }

  public void setRoot(boolean root) {
    this.root = root;
  }

  public boolean isRoot() {
    return root;
  }

  public BaseContext getItem() {
    return item;
  }
}
