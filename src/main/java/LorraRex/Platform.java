package LorraRex;

/**
 * What the platform the driver runs on can do.
 */
public class Platform {
  /** Detecting the system's proxy is done by the JDK (java.net.useSystemProxies) on every platform it runs on. */
  public static boolean supports(PlatformFeature feature) {
    // True only for FIREWALL_AUTO_DETECT, the one feature the enum defines.
    return feature == PlatformFeature.FIREWALL_AUTO_DETECT;
  }

  public static byte[] toBytes(String s) {
    return StringUtil.toBytes(s);
  }

  public static String encodeToString(byte[] bytes) {
    return StringUtil.bytesToString(bytes);
  }
}
