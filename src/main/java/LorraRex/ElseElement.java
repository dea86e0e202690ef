/*
 * Validates an else when its handler is built, rejecting one whose parent handler is not a
 * Condition or that has attributes; running it records its location, then runs its children in
 * order.
 */
package LorraRex;

/**
 * The else of an if: runs its children when the if's test fails.
 */
public class ElseElement implements ExecutableElement {
  static final ScopeResolver names = new ScopeResolver("else", "rsb:else", "api:else", "arc:else");
  private final ScriptElement element;

  public ElseElement(ScriptElement element) throws RsbScriptException {
    this.element = element;
    String name = names.resolveFor(element);
    // A root element has no parent, so the null test must come first.
    if (element.getParent() == null || !(element.getParent().handler instanceof Condition)) {
      throw new RsbScriptException(name, name + " can only be within " + ScopeResolver.qualify(name, "if") + ".", element);
    }
    if (!element.attributes.isEmpty()) {
      throw new RsbScriptException(name, name + " should not have any attributes.", element);
    }
  }

  public void execute(ContextHolder context) throws ProcessingException {
    context.setPosition(element.location);
    element.runChildren(context);
  }
}
