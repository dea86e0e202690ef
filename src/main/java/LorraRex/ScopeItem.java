package LorraRex;

/**
 * The _scope item of a script run.
 */
public class ScopeItem extends BaseContext {
  /**
   * Every ScopeItem is named _scope through this constant.
   */
  public static final String ITEM_NAME = "_scope";

  public ScopeItem(ContextHolder context) {
    this.name = ITEM_NAME;
  }
}
