package LorraRex;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A script compiled to a Java class that is itself a CommandExecutor: loaded from the class path
 * given (folders and jars, separated as the platform separates paths), else from the driver's own,
 * and run in its place.
 */
public class CompiledCommand implements CommandExecutor {
  private final String className;
  private final String classPath;
  private CommandExecutor compiled;

  public CompiledCommand(String className, String classPath) {
    this.className = className;
    this.classPath = classPath;
  }

  public boolean isPrepared() {
    return compiled != null;
  }

  public void prepare(ContextHolder context) throws ProcessingException {
    Object command;
    try {
      ClassLoader loader = CompiledCommand.class.getClassLoader();
      if (!ScriptHelper.isBlank(classPath)) {
        // Split on the platform separator: ':' on Unix and ';' on Windows.
        String[] paths = classPath.split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
          urls[i] = new File(paths[i]).toURI().toURL();
        }
        // The driver's loader is the parent, so classes it can load come from it first.
        loader = new URLClassLoader(urls, loader);
      }
      // true initialises the class; the class needs an accessible constructor with no arguments.
      command = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    } catch (Exception | LinkageError e) {
      throw new ProcessingException("rsb:compiled", "Cannot load the compiled script " + className + ": " + StringUtil.describe(e));
    }
    if (!(command instanceof CommandExecutor)) {
      throw new ProcessingException("rsb:compiled", "The class " + className + " is not a script.");
    }
    compiled = (CommandExecutor) command;
  }

  public void execute(ContextHolder context) throws ProcessingException {
    // Prepared on the first run; later runs reuse the same instance.
    if (!isPrepared()) {
      prepare(context);
    }
    compiled.execute(context);
  }

  public ScriptOperation getResponse() {
    // null until prepared.
    return compiled == null ? null : compiled.getResponse();
  }
}
