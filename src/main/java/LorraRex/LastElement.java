package LorraRex;

import java.util.Enumeration;

public class LastElement implements ScriptElement {

  static final ScopeResolver names = new ScopeResolver("last", "rsb:last", "api:last", "arc:last");
  private String name = null;

  private ScriptNode node = null;
  
  public LastElement(ScriptNode node) throws ScriptParseException {
    this.node = node;
    name = names.resolveFor(this.node);

    // last is only valid directly under call or enum, and takes no attributes.
    NodeChecks.checkParent(this.node.getParent());
    if (!(this.node.getParent().element instanceof CallElement)
        && !(this.node.getParent().element instanceof EnumElement))

      throw new ScriptParseException(getName(), getName()
   + " can only be within "
          + ScopeResolver.qualify(getName(), "call")
          + " or "
          + ScopeResolver.qualify(getName(), "enum") + ".", this.node);

    if (node.attributes != null && node.attributes.size() != 0)
      throw new ScriptParseException(getName(), getName()
          + " should not have any attributes.", this.node);
  }

  @Override
  public void visit(ExecutionContext context) throws ProcessingException {
    context.setPosition(node.position);

    // enter/exit always pair up through the finally block, even when a child fails.
    context.enter(this);

    try {
      // Child nodes that have no element, such as text, are skipped.
      Enumeration en = node.getChildren().elements();

      while (en.hasMoreElements()) {
        ScriptElement element =
            (ScriptElement) ((ScriptNode) en.nextElement()).element;
        if (element != null) {
          element.visit(context);
        }
      }
    } catch (ProcessingException e) {
      context.onError(this, e);
      throw e;
    } finally {
      context.exit(this);
    }
  }

  public String getName() {
    return name;
  }

}
