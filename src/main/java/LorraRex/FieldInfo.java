package LorraRex;

/**
 * An output field: its prefix and its name.
 */
public class FieldInfo {
  public final String prefix;
  public final String name;

  /**
   * Both are kept as given, without joining or checks.
   */
  public FieldInfo(String prefix, String name) {
    this.prefix = prefix;
    this.name = name;
  }
}
