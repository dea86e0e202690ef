/*
 * Runs a select/switch script element. It evaluates either its value attribute or an attr
 * reference, then runs every child case branch whose matches accepts the result. The default
 * branch runs if none did. The constructor checks the attributes. addChild removes the default
 * branch from the children, so execute's loop sees only other handlers. resolveValue turns the
 * attr form tag.attribute into a lookup on a named item, or on the current context when there is
 * no dot. execute brackets the run with start and end events and reports processing errors before
 * rethrowing them.
 */
package LorraRex;

import java.util.Enumeration;

public class ValueSelector implements ExecutableElement, ElementHandler
{
  /**
   * Resolves an element to the name used by getName and in error messages.
   */
  static final ScopeResolver ACTIONS = new ScopeResolver("select", "rsb:select", "api:select", "arc:select", "switch");

  private String name = null;

  private ValueTemplate valueParam;
  private ValueTemplate attrParam;
  private DefaultBranch fallback;
  private ScriptElement element;

  public ValueSelector(ScriptElement element) throws RsbScriptException
  {
    this.element = element;
    name = ACTIONS.resolveFor(element);
    int index = 0;
    for (Enumeration enumeration = this.element.attributes.elements(); enumeration.hasMoreElements();)
    {
      ElementAttribute param = (ElementAttribute) enumeration.nextElement();
      String paramName = param.getName();
      String paramValue = param.getValue();
      // Attribute names compare case-insensitively, and anything but value or attr is rejected.
      if (paramName.equalsIgnoreCase("value"))
      {
        this.valueParam = new ValueTemplate(paramValue, this.element);
      }
      else if (paramName.equalsIgnoreCase("attr"))
      {
        this.attrParam = new ValueTemplate(paramValue, this.element);
      }
      else
      {
        throw new RsbScriptException(this.getName(), "Unknown attribute " + paramName + ".", this.element);
      }
      index++;
    }

    // Exactly one of value and attr must be given.
    if (this.valueParam == null && this.attrParam == null)
      throw new RsbScriptException(this.getName(), "The parameter value OR attr must be specified for " + this.getName() + ".", this.element);
    if (valueParam != null && attrParam != null)
      throw new RsbScriptException(getName(), "Both value OR attr cannot be specified for " + this.getName() + ".", this.element);
  }

  @Override
  public void execute(ContextHolder context) throws ProcessingException
  {
    boolean matched = false;
    context.setPosition(this.element.location);
    context.fireStart(this);
    try
    {
      String value = resolveValue(this, context);
      // An ExitSignal from any case or the default branch ends the whole select quietly, skipping
      // the remaining cases and the default.
      try
      {
        // A null value skips every case and goes straight to the default branch.
        if (value != null)
        {
          for (Enumeration enumeration = element.getChildren().elements(); enumeration.hasMoreElements();)
          {
            ScriptElement currentElement = (ScriptElement) enumeration.nextElement();
            // Children are tried in order. Handlers that are not CaseBranch are ignored, and every
            // matching case runs, not just the first.
            if (currentElement.handler instanceof CaseBranch)
            {
              CaseBranch caseStmt = (CaseBranch) currentElement.handler;
              if (caseStmt.matches(value, context))
              {
                try
                {
                  caseStmt.execute(context);
                  matched = true;
                }
                catch (BreakException signal)
                {
                  // A break inside a case still counts as a match, and the loop goes on to the
                  // next child.
                  matched = true;
                }
              }
            }
          }
        }
        // The default runs only if no case ran, e.g. value "b" with cases "a" and "c".
        if (!matched)
        {
          if (fallback != null)
          fallback.execute(context);
        }
      }
      catch (ExitSignal exit)
      {
      }
    }
    catch (ProcessingException e)
    {
      // The error is reported to the context and then rethrown. fireEnd still runs in every case.
      context.fireError(this, e);
      throw e;
    }
    finally
    {
      context.fireEnd(this);
    }
  }

  /**
   * With attr "row.id", attribute id is read from the item named row. With no dot, dotIndex is -1,
   * so substring(0) keeps the whole string as an attribute name on the current context.
   */
  public static String resolveValue(ValueSelector selector, ContextHolder context) throws ProcessingException
  {
    String targetValue = null;

    if (selector.valueParam != null)
    {
      targetValue = selector.valueParam.evaluate(context);
    }
    else
    {
      String complexValue = selector.attrParam.evaluate(context);
      int dotIndex = complexValue.indexOf('.');
      if (dotIndex != -1)
      {
        String tagName = complexValue.substring(0, dotIndex);
        BaseContext tag = context.lookupItem(tagName);
        targetValue = tag.getAttribute(complexValue.substring(dotIndex + 1));
      }
      else
      {
        String attribute = complexValue.substring(dotIndex + 1);
        targetValue = context.peekContext().getAttribute(attribute);
      }
    }
    return targetValue;
  }

  @Override
  public void addChild(ScriptElement element)
  {
    // Moving the default branch out of the children keeps it out of the case loop. A later default
    // replaces an earlier one.
    if (element.handler instanceof DefaultBranch)
    {
      this.element.detachChild(element);
      this.fallback = (DefaultBranch) element.handler;
    }
  }

  public String getName()
  {
    return this.name;
  }
}
