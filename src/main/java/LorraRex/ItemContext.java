package LorraRex;

/**
 * An item handed to a procedure, with the columns it is asked for.
 */
public class ItemContext {
  private final BaseContext item;
  private String columns;

  public ItemContext(BaseContext item) {
    this.item = item;
  }

  public BaseContext getItem() {
    return item;
  }

  public void setColumns(String columns) {
    this.columns = columns;
  }

  public String getColumns() {
    return columns;
  }
}
