package LorraRex;

/**
 * How a feed address is called: its HTTP method (POST or PUT send the run's values as the body).
 */
public class CustomHttpRow {
  /**
   * This is the HTTP method name, such as GET, POST or PUT.
   */
  public String method;
}
