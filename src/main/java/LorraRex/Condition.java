/*
 * Evaluates an if-style script element and runs its children when the test passes, or the attached
 * else element when it fails. The constructor reads the element's attributes into templates and an
 * operator. evaluateCondition then checks either an expression, whose boolean results are cached
 * in a static map shared by every instance, or the presence and value of an item attribute
 * resolved from the context. execute wraps this test with start, error and end notifications, and
 * after running the children it may raise break or continue.
 */
package LorraRex;

import java.util.Enumeration;

public class Condition implements ElementHandler, ExecutableElement {
    protected ValueTemplate attrTemplate;
    protected String action;
    protected ExecutableElement elseHandler;
    protected ScriptElement element;
    private String elementName = null;
    protected ValueTemplate itemTemplate;
    protected String operator = "notnull";
    protected ValueTemplate valueTemplate;
    protected ValueTemplate expTemplate;
    /**
     * Maps the element to its name for error messages, using the four accepted tag spellings.
     */
    static final ScopeResolver resolver = new ScopeResolver("if", "rsb:if", "api:if", "arc:if");
    // Results of already evaluated expressions, keyed by the expression text
    private static final SimpleCache<String, Boolean> expressionCache = new SimpleCache<>();

    /**
     * Every attribute name must be one of the six known ones, compared without case, or
     * construction fails. The operator is stored in lower case, so all later checks compare it
     * against lower-case literals, and when no operator is given it stays notnull.
     */
    public Condition(ScriptElement element) throws RsbScriptException {
        this.element = element;
        this.elementName = resolver.resolveFor(this.element);
        this.elseHandler = null;
        Enumeration enumeration = this.element.attributes.elements();
        while (enumeration.hasMoreElements()) {
            ElementAttribute attr = (ElementAttribute) enumeration.nextElement();
            String name = attr.getName();
            String value = attr.getValue();
            if (name.equalsIgnoreCase("attr")) {
                this.attrTemplate = new ValueTemplate(value, this.element);
            } else if (name.equalsIgnoreCase("value")) {
                this.valueTemplate = new ValueTemplate(value, this.element);
            } else if (name.equalsIgnoreCase("action")) {
                this.action = value;
            } else if (name.equalsIgnoreCase("item")) {
                this.itemTemplate = new ValueTemplate(value, this.element);
            } else if (name.equalsIgnoreCase("operator")) {
                this.operator = StringUtil.toLowerCase(value);
            } else if (name.equalsIgnoreCase("exp")) {
                this.expTemplate = new ValueTemplate(value, this.element);
            } else {
                throw new RsbScriptException(this.elementName, "Unknown attribute " + name + ".", this.element);
            }
        }
        // At least one of attr and exp is required. When both are given, exp takes precedence
        // because evaluateCondition checks it first.
        if (this.attrTemplate == null && this.expTemplate == null) {
            throw new RsbScriptException(this.elementName, "Attribute 'attr' or 'exp' must be specified for " + this.elementName + ".", this.element);
        }
    }

    protected boolean evaluate(ContextHolder context) throws ProcessingException {
        return evaluateCondition(this, context);
    }

    /**
     * An exp that resolves to empty text gives false without parsing anything. Otherwise, when exp
     * is absent, the attr and item templates decide which container and attribute name are tested.
     */
    public static boolean evaluateCondition(Condition condition, ContextHolder context) throws ProcessingException {
        boolean result = false;
        if (condition.expTemplate != null) {
            String expressionStr = condition.expTemplate.resolve(context);
            if (!StringUtil.isNullOrEmpty(expressionStr)) {
                Boolean[] values = new Boolean[]{Boolean.valueOf(false)};
                // A cache hit skips both parsing and evaluation, so the same expression text
                // always returns its first computed result, whatever the context holds later.
                if (expressionCache.tryGet(expressionStr, values)) {
                    result = values[0].booleanValue();
                } else {
                    Expression expression = null;
                    try {
                        expression = Expression.parse(expressionStr, 1);
                        if (expression != null) {
                            String evaluationResult = null;
                            try {
                                evaluationResult = expression.evaluate(null);
                                try {
                                    // Text that does not parse as a boolean counts as true when it
                                    // is non-empty, so a result of abc gives true.
                                    result = StringUtil.parseBoolean(evaluationResult, false);
                                } catch (FormatException e) {
                                    result = !StringUtil.isNullOrEmpty(evaluationResult);
                                }
                                expressionCache.put(expressionStr, result);
                            } catch (ExpressionException e2) {
                                // An evaluation failure is reported with the expression text and
                                // is not cached, so the same text is tried again on the next call.
                                throw new RsbScriptException(condition.getName(), "Failed to eval expression: " + expressionStr + ". Error: " + StringUtil.describe(e2), condition.element);
                            }
                        }
                    } catch (ExpressionException e3) {
                        throw new RsbScriptException(condition.getName(), "Cannot parse expression: " + expressionStr + ". Error: " + StringUtil.describe(e3), condition.element);
                    }
                }
            }
        } else {
            BaseContext container = null;
            String attr = null;
            if (condition.itemTemplate != null) {
                container = context.lookupItem(condition.itemTemplate.resolve(context));
            }
            if (condition.attrTemplate != null) {
                // Only the first dot splits the name. With attr a.b.c the item a is looked up and
                // its attribute b.c is tested, and this item replaces any item given through the
                // item attribute.
                int index = condition.attrTemplate.resolve(context).indexOf('.');
                if (index != -1) {
                    container = context.lookupItem(condition.attrTemplate.resolve(context).substring(0, index));
                    attr = condition.attrTemplate.resolve(context).substring(index + 1);
                } else {
                    attr = condition.attrTemplate.resolve(context);
                    if (condition.itemTemplate == null) {
                        // A plain attribute name without an item attribute is read from the
                        // innermost scope.
                        container = context.peekScope();
                    }
                }
            }
            // A missing container makes null true, while hasvalue and notnull give false. Any
            // comparison operator is an error here.
            if (container == null) {
                if (condition.operator.equals("null")) {
                    result = true;
                } else if (condition.operator.equals("hasvalue")) {
                    result = false;
                } else if (!condition.operator.equals("notnull")) {
                    String errorMsg = "";
                    if (condition.itemTemplate != null) {
                        errorMsg = "Item " + condition.itemTemplate.resolve(context);
                    } else if (condition.attrTemplate != null) {
                        errorMsg = "Attribute " + condition.attrTemplate.resolve(context);
                    }
                    throw new RsbScriptException(condition.getName(), errorMsg + " does not exist, only null and notnull operators can be evaluated.", condition.element);
                }
            } else if (attr == null) {
                if (condition.operator.equals("notnull")) {
                    result = true;
                } else if (!condition.operator.equals("null")) {
                    throw new RsbScriptException(condition.getName(), "Only null and notnull operators can be evaluated on items, attribute must be specifed for other operators.", condition.element);
                }
            } else {
                int count = container.getValueCount(attr);
                String value = null;
                if (condition.valueTemplate != null) {
                    value = condition.valueTemplate.resolve(context);
                }
                // This branch runs when the attribute has no values or there is no value to
                // compare against. The operator null is true only for a count of exactly zero, and
                // hasvalue needs a first value that is non-empty.
                if (count <= 0 || value == null) {
                    if (condition.operator.equals("null")) {
                        if (count == 0) {
                            result = true;
                        }
                    } else if (condition.operator.equals("notnull")) {
                        if (count > 0) {
                            result = true;
                        }
                    } else if (condition.operator.equals("hasvalue")) {
                        String attrValue = container.getValue(attr);
                        if (!(attrValue == null || attrValue.equals(""))) {
                            result = true;
                        }
                    } else if (count > 1) {
                        throw new RsbScriptException(condition.getName(), "The attribute '" + attr + "' has more than one value. It cannot be compared with a single value.", condition.element);
                    } else if (value == null) {
                        throw new RsbScriptException(condition.getName(), "The value '" + condition.valueTemplate + "' against which the attribute '" + attr + "' was being compared evaluates to null.", condition.element);
                    } else {
                        // Reached when the attribute has no values but a comparison value exists.
                        // For example, equals x against an absent attribute raises this error.
                        throw new RsbScriptException(condition.getName(), "The attribute '" + attr + "' does not exist.", condition.element);
                    }
                } else {
                    // Both the attribute value and the comparison value are present here, so the
                    // operator decides the result.
                    result = condition.compareValues(container.getValue(attr), value);
                }
            }
        }
        return result;
    }

    /**
     * Equality operators compare text; lessthan and greaterthan compare numerically when both
     * parse as doubles, else lexically, so "10" &gt; "9" numerically but "a10" &lt; "a9". Unknown
     * operators give false.
     */
    private boolean compareValues(String actual, String expected) {
        boolean result = false;
        if (this.operator.equals("equals")) {
            return actual.equals(expected);
        }
        if (this.operator.equals("equalsignorecase")) {
            return actual.equalsIgnoreCase(expected);
        }
        if (this.operator.equals("notequals")) {
            return !actual.equals(expected);
        }
        if (this.operator.equals("notequalsignorecase")) {
            return !actual.equalsIgnoreCase(expected);
        }
        try {
            // Both strings must parse as numbers. If only the first does, the second parse throws
            // and the pair is compared as strings, as with 5 against x.
            double number1 = Double.parseDouble(actual);
            double number2 = Double.parseDouble(expected);
            if (this.operator.equals("lessthan")) {
                if (number1 < number2) {
                    result = true;
                }
                return result;
            } else if (!this.operator.equals("greaterthan") || !(number1 > number2)) {
                return result;
            } else {
                return true;
            }
        } catch (Exception e) {
            // Values that are not numbers are compared as strings
            if (this.operator.equals("lessthan")) {
                if (actual.compareTo(expected) < 0) {
                    result = true;
                }
                return result;
            } else if (!this.operator.equals("greaterthan") || actual.compareTo(expected) <= 0) {
                return result;
            } else {
                return true;
            }
        }
    }

    @Override
    public void execute(ContextHolder context) throws ProcessingException {
        // The position is set before fireStart, so listeners and errors see this element's
        // location.
        context.setPosition(this.element.location);
        context.fireStart(this);
        try {
            if (evaluate(context)) {
                Enumeration children = this.element.getChildren().elements();
                while (children.hasMoreElements()) {
                    ExecutableElement child = (ExecutableElement) ((ScriptElement) children.nextElement()).handler;
                    if (child != null) {
                        child.execute(context);
                    }
                }
                // The action applies only after the children have all run on a true result. It
                // travels as an exception to an enclosing loop, and any other action text is
                // ignored.
                if (this.action != null) {
                    if (this.action.equalsIgnoreCase("break")) {
                        throw new BreakException(this.element);
                    } else if (this.action.equalsIgnoreCase("continue")) {
                        throw new ContinueException(this.element);
                    }
                }
            } else if (this.elseHandler != null) {
                this.elseHandler.execute(context);
            }
        } catch (ProcessingException e) {
            // Errors are reported to the context and still propagated; fireEnd always runs.
            context.fireError(this, e);
            throw e;
        } finally {
            context.fireEnd(this);
        }
    }

    @Override
    public void addChild(ScriptElement element) {
        // An else element is taken out of the child list so that a true result does not run it. If
        // several else elements are added, the last one becomes the else branch.
        if (element.handler instanceof ElseElement) {
            this.element.detachChild(element);
            this.elseHandler = (ElseElement) element.handler;
        }
    }

    public String getName() {
        return this.elementName;
    }

    public Condition() {
        // Leaves the element and every template unset and fills only the name.
        this.elementName = resolver.resolveValue("");
    }
}
