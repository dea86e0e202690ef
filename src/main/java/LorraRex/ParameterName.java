package LorraRex;

/**
 * A value in a statement: a parameter ({@code ?} or {@code @name}) whose value is bound later, or
 * a literal, which has no name and carries its value. Copies of a statement share its parameters,
 * so that a value bound to one is bound to all.
 */
public class ParameterName extends SqlExpression {
  private final String name;
  private CellValue value;

  public ParameterName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The name as the quote rule writes it. */
  public String getQuotedName(QuoteRule rule) {
    return rule.quote(name);
  }

  public CellValue getValue() {
    return value;
  }

  public void setValue(CellValue value) {
    this.value = value;
  }

  @Override
  public Object clone() {
    // Returns itself rather than a copy, so every cloned statement binds its values to this one
    // parameter object.
    return this;
  }
}
