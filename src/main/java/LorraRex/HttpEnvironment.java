package LorraRex;

/**
 * The web server a script runs in, when it is hosted in one. A JDBC driver is not: current()
 * gives the environment a host set, and none is set here.
 */
public abstract class HttpEnvironment {
  /**
   * Null unless a host sets it, so callers of current() must allow for null.
   */
  static HttpEnvironment hosted;

  public static HttpEnvironment current() {
    return hosted;
  }

  public abstract Object createItem(String name, ContextHolder context);

  public abstract Object getSession();

  public abstract String mapPath(String path);
}
