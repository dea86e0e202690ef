package LorraRex;

/**
 * A handler that is told of each child element once the child's handler is made.
 */
public interface ElementHandler {
  /**
   * Called once for each child; the handler may detach the child here.
   */
  void addChild(ScriptElement child);
}
