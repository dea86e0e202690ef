package LorraRex;

import java.io.InputStream;

/**
 * A spreadsheet template (.xlsx, .xltx) run as a script. Templates are not part of this engine:
 * loading one fails.
 */
public class TemplateCommand implements CommandExecutor {
  private final String path;

  public TemplateCommand(String path, String directory) {
    this.path = path;
  }

  public void loadFrom(InputStream in) throws ProcessingException {
    load();
  }

  public void load() throws ProcessingException {
    throw new ProcessingException("rsb:template", "Spreadsheet templates are not available: " + path + ".");
  }

  public void execute(ContextHolder context) throws ProcessingException {
    load();
  }

  public ScriptOperation getResponse() {
    return null;
  }
}
