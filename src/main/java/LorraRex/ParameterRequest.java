package LorraRex;

/**
 * A read or a change of a named setting: {@code Name} reads it, {@code Name=value} changes it,
 * and {@code Name[i]} names one entry of an indexed setting.
 */
public class ParameterRequest {
  private final String name;
  private final String value;
  private final int index;

  public ParameterRequest(String setting) {
    int eq = setting.indexOf('=');
    String n = (eq < 0 ? setting : setting.substring(0, eq)).trim();
    int bracket = n.indexOf('[');
    // "Size[2]=5" gives name Size, index 2 and value "5". Without brackets the index is 0, an
    // unparsable index gives -1, and a bracket at position 0 stays part of the name.
    this.index = bracket > 0 && n.endsWith("]") ? StringUtil.toInt(n.substring(bracket + 1, n.length() - 1), -1) : 0;
    this.name = bracket > 0 ? n.substring(0, bracket) : n;
    // The text after the first = is kept untrimmed; with no = the value is null and the request is
    // a query.
    this.value = eq < 0 ? null : setting.substring(eq + 1);
  }

  public boolean matches(String name) {
    return this.name.equalsIgnoreCase(name);
  }

  public String getName() {
    return name;
  }

  public boolean isQuery() {
    return value == null;
  }

  public int getIntValue() {
    try {
      // A query, whose value is null, fails with code 202 just like text that is not a number.
      return Integer.parseInt(value.trim());
    } catch (RuntimeException e) {
      throw new GpgException(202, "The value of " + name + " is not a number: " + value + ".");
    }
  }

  public boolean getBooleanValue() {
    return StringUtil.toBoolean(value, false);
  }

  public String getStringValue() {
    return value;
  }

  public int getIndex() {
    return index;
  }
}
