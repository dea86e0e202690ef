/*
 * Runs the children of a default element, and accepts it only as a direct child of a select
 * element.
 */
package LorraRex;

/**
 * The default of a select: runs its children when no case matched.
 */
public class DefaultBranch implements ExecutableElement {
  static final ScopeResolver names = new ScopeResolver("default", "rsb:default", "api:default", "arc:default");
  private final ScriptElement element;

  public DefaultBranch(ScriptElement element) throws RsbScriptException {
    this.element = element;
    String name = names.resolveFor(element);
    // The check runs at construction, so a misplaced default fails as soon as the script element
    // is built, before anything is run.
    if (element.getParent() == null || !(element.getParent().handler instanceof ValueSelector)) {
      throw new RsbScriptException(name, name + " can only be within " + ScopeResolver.qualify(name, "select") + ".", element);
    }
  }

  public void execute(ContextHolder context) throws ProcessingException {
    // Records this element's location in the context before its children run.
    context.setPosition(element.location);
    element.runChildren(context);
  }
}
