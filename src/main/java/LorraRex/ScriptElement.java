package LorraRex;

import java.util.Vector;

/**
 * An element of a parsed script: its tag, attributes, position, parent and children, and the
 * handler made for it.
 */
public class ScriptElement implements ScopeContext {
  private final String scheme;
  private final String localName;
  private final ScriptElement parent;
  private final Vector<ScriptElement> children = new Vector<ScriptElement>();
  public final Vector<ElementAttribute> attributes = new Vector<ElementAttribute>();
  /** Where the element is, for messages: the script and the line. */
  public String location;
  public ExecutableElement handler;
  /** The script the element belongs to. */
  public ScriptCommand template;

  public ScriptElement(String scheme, String localName, ScriptElement parent, ScriptCommand template, String location) {
    this.scheme = scheme;
    this.localName = localName;
    this.parent = parent;
    this.template = template;
    this.location = location;
  }

  public String getScheme() {
    return scheme;
  }

  public String getValue() {
    return localName;
  }

  public ScriptElement getParent() {
    return parent;
  }

  /**
   * This is the live list; changes to it reach the element.
   */
  public Vector getChildren() {
    return children;
  }

  /**
   * Only the first occurrence is removed.
   */
  public void detachChild(ScriptElement child) {
    children.remove(child);
  }

  /** Runs the handlers of the children in order. */
  void runChildren(ContextHolder context) throws ProcessingException {
    // The run goes over a copy of the children, so children detached during it still run. Children
    // without a handler are passed over.
    for (ScriptElement child : new Vector<ScriptElement>(children)) {
      if (child.handler != null) {
        child.handler.execute(context);
      }
    }
  }
}
