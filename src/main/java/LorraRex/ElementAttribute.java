package LorraRex;

/**
 * An attribute of a script element, as written.
 */
public class ElementAttribute {
  private final String name;
  private final String value;

  /**
   * The name and value are kept as written, without trimming or checks.
   */
  public ElementAttribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
