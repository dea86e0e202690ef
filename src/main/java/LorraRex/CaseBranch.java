/*
 * Checks a case element when it is built and, at run time, compares and runs it. The constructor
 * accepts only the value attribute and requires it, and the element must sit directly inside a
 * select.
 */
package LorraRex;

/**
 * A case of a select: runs its children when the select's value equals its own.
 */
public class CaseBranch implements ExecutableElement {
  static final ScopeResolver names = new ScopeResolver("case", "rsb:case", "api:case", "arc:case");
  private final ScriptElement element;
  private ValueTemplate value;

  public CaseBranch(ScriptElement element) throws RsbScriptException {
    this.element = element;
    String name = names.resolveFor(element);
    // Attribute names ignore case, and any other attribute is rejected; if value appears more than
    // once, the last one wins.
    for (ElementAttribute attr : element.attributes) {
      if (!attr.getName().equalsIgnoreCase("value")) {
        throw new RsbScriptException(name, "Unknown attribute " + attr.getName() + ".", element);
      }
      value = new ValueTemplate(attr.getValue(), element);
    }
    if (value == null) {
      throw new RsbScriptException(name, "The attribute value must be specified for " + name + ".", element);
    }
    // Only the direct parent is checked, so a case nested deeper inside a select is rejected.
    if (element.getParent() == null || !(element.getParent().handler instanceof ValueSelector)) {
      throw new RsbScriptException(name, name + " can only be within " + ScopeResolver.qualify(name, "select") + ".", element);
    }
  }

  /**
   * The value template is evaluated on every call, so its result can change with the context.
   */
  public boolean matches(String selected, ContextHolder context) throws ProcessingException {
    // The comparison is exact and case-sensitive, and selected must not be null.
    return selected.equals(value.evaluate(context));
  }

  public void execute(ContextHolder context) throws ProcessingException {
    context.setPosition(element.location);
    element.runChildren(context);
  }
}
