package LorraRex;

/**
 * A script compiled to a Java class. Such scripts are not part of this engine: preparing or running
 * one fails.
 */
public class CompiledCommand implements CommandExecutor {
  private final String className;

  public CompiledCommand(String className, String classPath) {
    this.className = className;
  }

  public boolean isPrepared() {
    return false;
  }

  public void prepare(ContextHolder context) throws ProcessingException {
    throw new ProcessingException("rsb:compiled", "Compiled scripts are not available: " + className + ".");
  }

  public void execute(ContextHolder context) throws ProcessingException {
    prepare(context);
  }

  public ScriptOperation getResponse() {
    return null;
  }
}
