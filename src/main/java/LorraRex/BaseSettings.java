package LorraRex;

import java.io.File;

/**
 * Base of the settings objects of components: named settings read and changed with config, and
 * the hooks keys and keyrings report to.
 */
public abstract class BaseSettings {
  protected final Object context;

  protected BaseSettings() {
    this(null);
  }

  protected BaseSettings(Object context) {
    this.context = context;
  }

  /** Reads ({@code Name}) or changes ({@code Name=value}) a setting; a read gives its value. */
  public String config(String setting) {
    return handleParameter(new ParameterRequest(setting));
  }

  protected String handleParameter(ParameterRequest parameter) {
    if (parameter.matches("UseFIPSCompliantAPI")) {
      if (parameter.isQuery()) {
        return "" + FipsMode.enabled;
      }
      // FipsMode.enabled is static, so the change applies to every component in the process.
      FipsMode.enabled = parameter.getBooleanValue();
      return "";
    }
    // Any other name throws, whether read or changed.
    throw new GpgException(101, "Unknown setting: " + parameter.getName() + ".");
  }

  /** 0 when the two names stand for the same file. */
  protected int compareFileName(String a, String b) {
    // Case is ignored, and a null b stands for the working directory, since an empty name resolves
    // to it.
    return new File(a).getAbsolutePath().compareToIgnoreCase(new File(b == null ? "" : b).getAbsolutePath());
  }

  public void selectKey(String name) {
  }

  public void notifyPassphrase(String algorithm, String subKeyId, String subKeyFingerprint, String[] passphrase) {
  }

  public void logInfo(String message) {
  }

  public void logDebug(String message) {
  }

  public void logKey(Key key, boolean isSubKey, boolean isSecretKey) {
  }

  public boolean isLogLevelAtLeast(int level) {
    // No level counts as enabled unless a subclass overrides this.
    return false;
  }

  public void onError(int code, String message) {
  }
}
