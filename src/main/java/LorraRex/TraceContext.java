package LorraRex;

/**
 * The tag of a log message: what it is about.
 */
public class TraceContext {
  private final String label;

  public TraceContext(String label) {
    this.label = label;
  }

  public String toString() {
    return label;
  }
}
