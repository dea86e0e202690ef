/*
 * Looks up a script's names in context.registry by the key ScriptHelper.toRegistryKey makes,
 * falling back to a fixed set of built-ins. Each resolve method then checks the kind of the target
 * and throws a ProcessingException with its own code when it does not fit, except
 * resolveProcedure, which gives null. Scripts are found relative to the base path on top of
 * context.formats.
 */
package LorraRex;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Looks up the names a script uses: functions and procedures registered with the run (the
 * built-in formatter functions otherwise), static Java methods, tables and scripts.
 */
public class NameResolver {
  /**
   * Each call makes a new instance; a key that is not listed gives null.
   */
  private static Object builtIn(String key) {
    switch (key) {
      case "abs": return new AbsFunction();
      case "add": return new AddFunction();
      case "atan2": return new Atan2Function();
      case "char": return new CharFunction();
      case "checkdigit": return new CheckDigitFunction();
      case "dateparts": return new DateParts();
      case "formatnumber": return new FormatNumberFunction();
      case "indexof": return new IndexOfFunction();
      case "string": return new StringFunction();
      default: return null;
    }
  }

  private static Object registered(String name, ContextHolder context) {
    FunctionDefinition d = (FunctionDefinition) context.registry.get(ScriptHelper.toRegistryKey(name));
    // A registered definition wins over a built-in with the same key.
    return d != null ? d.target : builtIn(ScriptHelper.toRegistryKey(name));
  }

  public AggregateFunction resolveAggregate(String name, ContextHolder context) throws ProcessingException {
    Object f = registered(name, context);
    // A name registered as another kind, such as a procedure, is reported here as unknown.
    if (f instanceof AggregateFunction) {
      return (AggregateFunction) f;
    }
    throw new ProcessingException("rsb:aggregate", "Unknown aggregate function " + name + ".");
  }

  /** The scalar function of that name; a value function is applied to the first value. */
  public ScalarFunction resolveScalar(String name, ContextHolder context) throws ProcessingException {
    Object f = registered(name, context);
    if (f instanceof ScalarFunction) {
      return (ScalarFunction) f;
    }
    // A value function receives only the first value, or null when there are none; any further
    // values are ignored.
    if (f instanceof ValueFunction) {
      ValueFunction vf = (ValueFunction) f;
      return new ScalarFunction() {
        public String indexOf(String[] values, String[] args) throws ProcessingException {
          return vf.apply(values.length > 0 ? values[0] : null, args);
        }
      };
    }
    throw new ProcessingException("rsb:formatter", "Unknown formatter " + name + ".");
  }

  /** The public static method of the class named schema with that name and number of arguments. */
  public Method resolveFunction(String name, String schema, String[] args, ContextHolder context) throws ProcessingException {
    MethodLookup lookup = new MethodLookup();
    try {
      // schema must be a fully qualified class name; Class.forName also initializes the class.
      lookup.targetClass = Class.forName(schema);
    } catch (ClassNotFoundException e) {
      throw new ProcessingException("rsb:invoke_function", "The class " + schema + " was not found.");
    }
    Method m = lookup.findMethod(name, args);
    // The error gives the number of arguments, since the lookup matches on the name and on args.
    if (m == null) {
      throw new ProcessingException("rsb:invoke_function", "The class " + schema + " has no method " + name + " with " + args.length + " arguments.");
    }
    return m;
  }

  public TableReference resolveTable(String name, ContextHolder context) throws ProcessingException {
    try {
      return SqlParser.parseTableName(new ResultCursor(name), null);
    } catch (Exception e) {
      // Any parse failure reaches the caller as a ProcessingException.
      throw ErrorFactory.wrap(e);
    }
  }

  public ProcedureInterface resolveProcedure(String name, ContextHolder context) throws ProcessingException {
    Object p = registered(name, context);
    // Unlike the other lookups, an unknown or unfitting name gives null, so callers must check.
    return p instanceof ProcedureInterface ? (ProcedureInterface) p : null;
  }

  /** The script of that name under the current base path. */
  public CommandExecutor resolveExecutor(String name, ContextHolder context) throws ProcessingException {
    // The base is only peeked. For example, base scripts and name x.rsb give scripts/x.rsb, while
    // a null base or an absolute name is used as it stands.
    String base = (String) context.formats.peek();
    File file = base == null || new File(name).isAbsolute() ? new File(name) : new File(base, name);
    if (!file.exists()) {
      throw new ProcessingException("rsb:executor", "The script " + name + " was not found.");
    }
    ScriptCommand command = new ScriptCommand(file.getPath());
    // The script is loaded before it is returned.
    command.loadFile();
    return command;
  }
}
