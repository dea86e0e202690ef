/*
 * Script element for the last tag in any of its four accepted spellings. The constructor requires
 * that the tag has no attributes and sits directly inside a call or enum element. execute runs
 * each child's handler in document order and skips children that have none. Start and end events
 * bracket the run, the end event fires even on failure, and an error is reported before it is
 * rethrown.
 */
package LorraRex;

import java.util.Enumeration;

public class LastElement implements ExecutableElement {

  static final ScopeResolver names = new ScopeResolver("last", "rsb:last", "api:last", "arc:last");
  private String name = null;

  private ScriptElement node = null;
  
  public LastElement(ScriptElement node) throws RsbScriptException {
    this.node = node;
    name = names.resolveFor(this.node);

    NodeChecks.checkParent(this.node.getParent());
    // The parent's handler is read here, so it must already be set when this element is
    // constructed.
    if (!(this.node.getParent().handler instanceof CallElement)
        && !(this.node.getParent().handler instanceof EnumElement))

      throw new RsbScriptException(getName(), getName()
   + " can only be within "
          + ScopeResolver.qualify(getName(), "call")
          + " or "
          + ScopeResolver.qualify(getName(), "enum") + ".", this.node);

    if (node.attributes != null && node.attributes.size() != 0)
      throw new RsbScriptException(getName(), getName()
          + " should not have any attributes.", this.node);
  }

  @Override
  public void execute(ContextHolder context) throws ProcessingException {
    context.setPosition(node.location);

    context.fireStart(this);

    try {
      Enumeration en = node.getChildren().elements();

      while (en.hasMoreElements()) {
        ExecutableElement element =
            (ExecutableElement) ((ScriptElement) en.nextElement()).handler;
        if (element != null) {
          element.execute(context);
        }
      }
    } catch (ProcessingException e) {
      context.fireError(this, e);
      throw e;
    } finally {
      context.fireEnd(this);
    }
  }

  public String getName() {
    return name;
  }

}
