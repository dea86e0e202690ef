package LorraRex;

/**
 * A notation of a signature: a name and a value.
 */
public class SignatureNotation {
  /**
   * Both start as empty strings rather than null.
   */
  private String name = "";
  private String value = "";

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
