package LorraRex;

/**
 * A tag name: its prefix (the scheme; empty for none) and its local name.
 */
public interface ScopeContext {
  /**
   * The scheme has no colon: rsb for rsb:if.
   */
  String getScheme();

  String getValue();
}
