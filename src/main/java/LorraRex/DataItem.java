package LorraRex;

/**
 * The _data item of a script run.
 */
public class DataItem extends BaseContext {
  /**
   * This is the name the item goes by in a script.
   */
  public static final String ITEM_NAME = "_data";

  public DataItem(ContextHolder context) {
    this.name = ITEM_NAME;
  }
}
