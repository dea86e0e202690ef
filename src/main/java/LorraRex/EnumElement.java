package LorraRex;

import java.util.Vector;

/**
 * Runs its children once for each value of an attribute ({@code attr}, as item.attr or an
 * attribute of the current item) or for each attribute of an item ({@code item}). The current and
 * input item is then a copy of the current item with _value, _index (from 1) and, for an item,
 * _attr; a last child runs once after the final value. break ends the loop, continue goes on with
 * the next value.
 */
public class EnumElement implements ExecutableElement, ElementHandler {
  static final ScopeResolver names = new ScopeResolver("enum", "rsb:enum", "api:enum", "arc:enum");
  private final ScriptElement element;
  private final String name;
  private ValueTemplate attr;
  private ValueTemplate item;
  private ScriptElement last;

  public EnumElement(ScriptElement element) throws RsbScriptException {
    this.element = element;
    this.name = names.resolveFor(element);
    for (ElementAttribute a : element.attributes) {
      if (a.getName().equalsIgnoreCase("attr")) {
        attr = new ValueTemplate(a.getValue(), element);
      } else if (a.getName().equalsIgnoreCase("item")) {
        item = new ValueTemplate(a.getValue(), element);
      } else {
        throw new RsbScriptException(name, "Unknown attribute " + a.getName() + ".", element);
      }
    }
    // Exactly one of attr and item must be given; both or neither fail.
    if ((attr == null) == (item == null)) {
      throw new RsbScriptException(name, "One of the attributes attr or item must be specified for " + name + ".", element);
    }
  }

  /**
   * A last child is taken out of the normal children so it runs once after the loop, not once per
   * value. With several, only the final one is kept.
   */
  public void addChild(ScriptElement child) {
    if (child.handler instanceof LastElement) {
      element.detachChild(child);
      last = child;
    }
  }

  public void execute(ContextHolder context) throws ProcessingException {
    context.setPosition(element.location);
    context.fireStart(this);
    try {
      Vector<String[]> steps = new Vector<String[]>();
      if (attr != null) {
        String ref = attr.evaluate(context);
        // Without a dot the attribute is read from the current item; with one, rows.id reads id of
        // the item named rows.
        int dot = ref.indexOf('.');
        BaseContext source = dot < 0 ? context.peekContext() : context.lookupItem(ref.substring(0, dot));
        // A missing item gives no values, so the loop runs zero times.
        Vector values = source == null ? null : source.getAttributeValues(ref.substring(dot + 1), true);
        for (int i = 0; values != null && i < values.size(); i++) {
          steps.add(new String[]{null, (String) values.get(i)});
        }
      } else {
        BaseContext source = context.lookupItem(item.evaluate(context));
        if (source != null) {
          // Only these steps carry a name, so _attr is set only when enumerating an item.
          for (Object n : source.getNames(null, true)) {
            steps.add(new String[]{(String) n, source.getAttribute((String) n)});
          }
        }
      }
      // current keeps the item of the last iteration that ran, so last sees those values, even
      // after a break.
      BaseContext current = null;
      try {
        for (int i = 0; i < steps.size(); i++) {
          current = new BaseContext();
          // Each step copies the outer item afresh, so changes a child makes do not carry into the
          // next value.
          current.copyFrom(context.peekContext());
          if (steps.get(i)[0] != null) {
            current.setValue("_attr", steps.get(i)[0]);
          }
          current.setValue("_value", steps.get(i)[1]);
          // _index counts from 1: the third value has _index 3.
          current.setValue("_index", String.valueOf(i + 1));
          context.pushContext(current);
          context.pushScope(current);
          try {
            element.runChildren(context);
          } catch (ContinueException e) {
            // next value
          } finally {
            // Both stacks are popped even when a child throws, so break, continue or an error
            // leaves them balanced.
            context.popContext();
            context.popScope();
          }
        }
      } catch (BreakException e) {
        // end of the loop
      }
      // last runs only when there was at least one value; an empty enumeration skips it.
      if (last != null && current != null) {
        context.pushContext(current);
        context.pushScope(current);
        try {
          last.handler.execute(context);
        } finally {
          context.popContext();
          context.popScope();
        }
      }
    } catch (ProcessingException e) {
      // Listeners hear of the error before it is rethrown; fireEnd runs in every case.
      context.fireError(this, e);
      throw e;
    } finally {
      context.fireEnd(this);
    }
  }
}
