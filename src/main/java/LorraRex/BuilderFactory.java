package LorraRex;

/**
 * How a dialect's SQL builders write: customSyntax marks a database with SQL of its own.
 */
public class BuilderFactory {
  /**
   * False unless set, as for any unset boolean field.
   */
  public boolean customSyntax;
}
