package LorraRex;

/**
 * Features that depend on the platform the driver runs on.
 */
public enum PlatformFeature {
  /**
   * Platform.supports answers true for this feature on every platform.
   */
  FIREWALL_AUTO_DETECT
}
