package LorraRex;

/**
 * The _rsb item of a script run.
 */
public class RsbItem extends BaseContext {

  public RsbItem(ContextHolder context) {
    // Every RsbItem is named _rsb.
    this.name = "_rsb";
  }
}
