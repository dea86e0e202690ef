package LorraRex;

/**
 * The _settings item of a script run.
 */
public class SettingsItem extends BaseContext {

  public SettingsItem(ContextHolder context) {
    // The name is always _settings, whatever the context.
    this.name = "_settings";
  }
}
