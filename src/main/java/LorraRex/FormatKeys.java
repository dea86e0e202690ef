package LorraRex;

/**
 * Names of format options.
 */
public class FormatKeys {
  /**
   * Use this constant rather than the literal so every reader agrees.
   */
  public static final String EXTRA_OPTION = "extra";
}
