package LorraRex;

/**
 * A call of a function of the database, such as VERSION(): its name and its arguments.
 */
public class FunctionCall extends SqlExpression {
  private final String name;
  private ExpressionList arguments;

  public FunctionCall(String name, ExpressionList arguments) {
    this.name = name;
    this.arguments = arguments;
  }

  public String getName() {
    return name;
  }

  public ExpressionList getArguments() {
    return arguments;
  }

  @Override
  public Object clone() {
    FunctionCall c = (FunctionCall) super.clone();
    // The argument list is cloned too, so a copy can be changed apart; the name is an immutable
    // string and is shared.
    c.arguments = (ExpressionList) arguments.clone();
    return c;
  }
}
