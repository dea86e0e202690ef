package LorraRex;

/**
 * Checks of where script elements stand.
 */
public class NodeChecks {
  /**
   * Throws for an element at the top level; does nothing otherwise.
   */
  public static void checkParent(ScriptElement parent) throws RsbScriptException {
    if (parent == null) {
      throw new RsbScriptException("script", "The element must be within another element.", null);
    }
  }
}
