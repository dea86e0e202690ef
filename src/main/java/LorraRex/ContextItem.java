package LorraRex;

/**
 * The _context item of a script run.
 */
public class ContextItem extends BaseContext {

  /**
   * The holder is not kept; only the item's name is set.
   */
  public ContextItem(ContextHolder context) {
    this.name = "_context";
  }
}
