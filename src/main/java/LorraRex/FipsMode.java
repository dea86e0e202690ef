package LorraRex;

/**
 * Whether only FIPS-approved algorithms are to be used.
 */
public class FipsMode {
  /**
   * A process-wide switch, false until set.
   */
  public static boolean enabled;
}
