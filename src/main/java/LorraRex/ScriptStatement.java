package LorraRex;

/**
 * The base of an element that works on a named item: its children run with that item (created if
 * it does not exist yet) as the current item. Which name is used is up to the subclass; an empty
 * name keeps the current item. The attribute {@code name} gives it explicitly.
 */
public abstract class ScriptStatement implements ExecutableElement {
  protected String explicitName;
  protected ScriptElement parent;
  protected final ScriptElement element;

  public ScriptStatement(ScriptElement element) throws RsbScriptException {
    this.element = element;
    this.parent = element.getParent();
    // Only the name attribute is allowed, in any case; given twice, the last one wins.
    for (ElementAttribute attr : element.attributes) {
      if (!attr.getName().equalsIgnoreCase("name")) {
        throw new RsbScriptException(element.getValue(), "Unknown attribute " + attr.getName() + ".", element);
      }
      explicitName = attr.getValue();
    }
  }

  public String getName() {
    return element.getValue();
  }

  protected abstract String resolveName(ContextHolder context) throws ProcessingException;

  public void execute(ContextHolder context) throws ProcessingException {
    // The position is set before fireStart, so listeners and errors point at this element.
    context.setPosition(element.location);
    context.fireStart(this);
    try {
      String itemName = resolveName(context);
      // An empty name pushes the current item again, so the pop below always matches a push.
      context.pushContext(StringUtil.isNullOrEmpty(itemName) ? context.peekContext() : context.getOrCreateItem(itemName));
      try {
        element.runChildren(context);
      } finally {
        context.popContext();
      }
    } catch (ProcessingException e) {
      context.fireError(this, e);
      throw e;
    } finally {
      context.fireEnd(this);
    }
  }
}
