package LorraRex;

/**
 * What every script run of an engine shares: its configuration and the folder scripts and
 * operations are looked up in.
 */
public class EngineFactory {
  /**
   * The getters return the same mutable objects every time, so a change made through one caller is
   * seen by all.
   */
  private final String basePath;
  private final EngineProperties properties = new EngineProperties();
  private final EngineDefaults defaults = new EngineDefaults();
  private final EngineOptions options = new EngineOptions();

  public EngineFactory(String basePath) {
    this.basePath = basePath;
  }

  public EngineProperties getProperties() {
    return properties;
  }

  public EngineDefaults getDefaults() {
    return defaults;
  }

  public EngineOptions getOptions() {
    return options;
  }

  public String getBasePath() {
    return basePath;
  }
}
