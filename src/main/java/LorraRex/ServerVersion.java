package LorraRex;

/**
 * The version of a database server: its major and minor numbers.
 */
public class ServerVersion {
  public final int major;
  public final int minor;

  /**
   * For a server of version 8.0, major is 8 and minor 0.
   */
  public ServerVersion(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }
}
