package LorraRex;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers of the script runtime: names, paths and the sources scripts are read from.
 */
public class ScriptHelper {
  /** A path that a script maps a name to. */
  public static class MappedPath {
    public final String path;

    MappedPath(String path) {
      this.path = path;
    }
  }

  /**
   * Keys are trimmed and in lower case, so lookups ignore case and outer spaces; null gives an
   * empty key instead of failing.
   */
  public static String toRegistryKey(String name) {
    return name == null ? "" : name.trim().toLowerCase();
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** Item names are trimmed and ignore case. */
  public static String normalizeItemName(String name) throws ProcessingException {
    if (isBlank(name)) {
      throw new ProcessingException("rsb:item", "An item name cannot be empty.");
    }
    return name.trim().toLowerCase();
  }

  public static String getProcedureName(ProcedureInterface procedure) {
    return procedure.getName();
  }

  /**
   * The operation a name stands for: a procedure registered with the run, or else the script of
   * that name under the base path.
   */
  public static Operation resolveOperation(ContextHolder context, String basePath, String name) throws ProcessingException {
    // Addresses are tested before any lookup, so a procedure never stands in for an http: or
    // https: name.
    if (name.startsWith("http:") || name.startsWith("https:")) {
      return new RemoteFeedConnector(name);
    }
    // The procedure is looked up without the ?query, but the operation keeps the whole name.
    ProcedureInterface procedure = context.resolveProcedure(getSourceName(name));
    if (procedure != null) {
      return new RsbOperation(name);
    }
    return new ResourceLoader(context, resolveRelative(context, basePath, name));
  }

  /** Adds the comma-separated options to the output settings. */
  public static void applyOptions(String options, OutputSettings settings) {
    for (String o : options.split(",")) {
      // Empty entries, as in a,,b or after a trailing comma, are skipped.
      if (!isBlank(o)) {
        settings.options.add(o.trim().toLowerCase());
      }
    }
  }

  /** The name before "?" of {@code name?a=1&b=2}; the parameters are added to the item. */
  public static String parseSourceName(String query, BaseContext parameters) throws ProcessingException {
    int q = query.indexOf('?');
    if (q < 0) {
      return query;
    }
    // For report?a=1&b=x%20y the item gains a=1 and b="x y"; a pair without = gets an empty value,
    // and the empty pairs of && are skipped.
    for (String pair : query.substring(q + 1).split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      parameters.addValue(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return query.substring(0, q);
  }

  public static String getSourceName(String query) {
    int q = query.indexOf('?');
    return q < 0 ? query : query.substring(0, q);
  }

  /** The text of a script the context's data store holds under the name. */
  public static String readDatabaseScript(ContextHolder context, String name) throws ProcessingException {
    String text = context == null ? null : context.readString(name);
    if (text == null) {
      throw new ProcessingException("rsb:database", "The script " + name + " was not found.");
    }
    return text;
  }

  /** Reads {@code path/to/file.jar!/entry}. */
  public static String readJarScript(String path) throws ProcessingException {
    // The part before ! becomes a file URI, so a relative path still gives a jar: URL; a path with
    // no ! ends as an rsb:jar error.
    try (InputStream in = new URL("jar:" + new File(path.substring(0, path.indexOf('!'))).toURI() + path.substring(path.indexOf('!'))).openStream()) {
      return StringUtil.bytesToString(StringUtil.readAllBytes(in));
    } catch (Exception e) {
      throw new ProcessingException("rsb:jar", "Cannot read the script " + path + ": " + StringUtil.describe(e));
    }
  }

  public static String readResourceScript(String name) throws ProcessingException {
    // Class loader names have no leading slash, so one is dropped.
    InputStream in = ScriptHelper.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    if (in == null) {
      throw new ProcessingException("rsb:resource", "The resource " + name + " was not found.");
    }
    return StringUtil.bytesToString(StringUtil.readAllBytes(in));
  }

  /** The class name a compiled script of that path would have. */
  public static String toCompiledName(String path) {
    String p = path.replace('\\', '/');
    int dot = p.lastIndexOf('.');
    // The extension is cut only when the last dot follows the last slash: /lib/dir.v1/report.rsb
    // gives lib.dir.v1.report.
    if (dot > p.lastIndexOf('/')) {
      p = p.substring(0, dot);
    }
    // All leading slashes go, so the name never starts with a dot.
    while (p.startsWith("/")) {
      p = p.substring(1);
    }
    return p.replace('/', '.');
  }

  /** Puts the base path of the run in place of ~. */
  public static String expandHomePath(ContextHolder context, String path) {
    String home = (String) context.formats.peek();
    // Every ~ is replaced, not only a leading one; with no home path it is removed.
    return path.replace("~", home == null ? "" : home);
  }

  public static String resolveRelative(ContextHolder context, String basePath, String path) {
    if (basePath == null || new File(path).isAbsolute()) {
      return path;
    }
    return new File(basePath, path).getPath();
  }

  public static MappedPath mapPath(ContextHolder context, String path) {
    return new MappedPath(StringUtil.fileUriToPath(path));
  }
}
