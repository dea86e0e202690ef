package LorraRex;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls an operation: {@code op} names it (a registered procedure, the http or https address of
 * a feed, or a script file of the run's folder), the other attributes are added to its input (the
 * current item). Each row it produces becomes the current and the input item while the children
 * run, then goes on to the callback that was current when the call began; a last child runs once
 * after the final row. break ends the rows, continue skips the rest of the children for a row.
 */
public class CallElement implements ExecutableElement, ElementHandler {
  static final ScopeResolver names = new ScopeResolver("call", "rsb:call", "api:call", "arc:call");
  private final ScriptElement element;
  private final String name;
  private ValueTemplate op;
  private final LinkedHashMap<String, ValueTemplate> inputs = new LinkedHashMap<String, ValueTemplate>();
  private ScriptElement last;

  public CallElement(ScriptElement element) throws RsbScriptException {
    this.element = element;
    this.name = names.resolveFor(element);
    for (ElementAttribute attr : element.attributes) {
      if (attr.getName().equalsIgnoreCase("op")) {
        op = new ValueTemplate(attr.getValue(), element);
      } else {
        // Every attribute other than op, whose name matches ignoring case, becomes an input of the
        // same name.
        inputs.put(attr.getName(), new ValueTemplate(attr.getValue(), element));
      }
    }
    if (op == null) {
      throw new RsbScriptException(name, "The attribute op must be specified for " + name + ".", element);
    }
  }

  public void addChild(ScriptElement child) {
    // A last child is detached so runChildren skips it; it runs on its own once the rows have
    // ended.
    if (child.handler instanceof LastElement) {
      element.detachChild(child);
      last = child;
    }
  }

  public void execute(ContextHolder context) throws ProcessingException {
    context.setPosition(element.location);
    context.fireStart(this);
    try {
      String opName = op.evaluate(context);
      ProcedureInterface procedure = context.resolveProcedure(opName);
      // An http or https address is a feed, each of whose lines is a row; a script of the folder
      // the run's scripts are in (the Location folder) runs by its file name.
      boolean feed = opName.startsWith("http:") || opName.startsWith("https:")
          || new File(ScriptHelper.resolveRelative(context, (String) context.formats.peek(), ScriptHelper.getSourceName(opName))).isFile();
      if (procedure == null && !feed) {
        throw new RsbScriptException(name, "The operation " + opName + " was not found.", element);
      }
      BaseContext input = new BaseContext();
      // Starts from the current item; the attribute values are set after it, so they take
      // precedence.
      input.copyFrom(context.peekContext());
      for (Map.Entry<String, ValueTemplate> e : inputs.entrySet()) {
        input.setValue(e.getKey(), e.getValue().evaluate(context));
      }
      // Taken before the call, so rows go to the caller's callback and not to one the operation
      // pushes.
      ItemCallback outer = context.peekCallback();
      // One-element arrays let the anonymous callback change these locals.
      BaseContext[] lastRow = {null};
      boolean[] inChildren = {false};
      ItemCallback perRow = new ItemCallback() {
        public void onItem(ContextHolder ctx, BaseContext item) throws ProcessingException {
          // Items emitted while the children run, for example by a nested call, go straight to the
          // outer callback and are not treated as new rows.
          if (inChildren[0]) {
            outer.onItem(ctx, item);
            return;
          }
          BaseContext row = new BaseContext();
          row.copyFrom(item);
          ctx.pushContext(row);
          ctx.pushScope(row);
          inChildren[0] = true;
          try {
            element.runChildren(ctx);
          } catch (ContinueException e) {
            // the rest of the children are skipped for this row
          } finally {
            // The pops run in finally so the stacks stay balanced when a child throws.
            inChildren[0] = false;
            ctx.popContext();
            ctx.popScope();
          }
          // Only rows whose children finished or continued are recorded and passed on; a break
          // skips both.
          lastRow[0] = row;
          outer.onItem(ctx, row);
        }
      };
      try {
        // A feed runs by name even when a procedure of that name is registered.
        if (feed) {
          context.runNamed(opName, new BaseContext(), perRow, input, null);
        } else {
          context.runProcedure(procedure, new BaseContext(), perRow, input, null);
        }
      } catch (BreakException e) {
        // no more rows
      }
      // The last child runs only if at least one row came, with the final row as the current item.
      if (last != null && lastRow[0] != null) {
        context.pushContext(lastRow[0]);
        context.pushScope(lastRow[0]);
        try {
          last.handler.execute(context);
        } finally {
          context.popContext();
          context.popScope();
        }
      }
    } catch (ProcessingException e) {
      // The error is reported and then rethrown; fireEnd still runs afterwards.
      context.fireError(this, e);
      throw e;
    } finally {
      context.fireEnd(this);
    }
  }
}
