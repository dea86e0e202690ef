package LorraRex;

import java.util.Hashtable;

/**
 * A name registered with a script run, and what it stands for: a function, a procedure or, by its
 * kind (5), a compiled script.
 */
public class FunctionDefinition {
  public static final int FUNCTION = 1;

  public String name;
  public Object target;
  public int kind;

  /**
   * kind says what target holds: FUNCTION is 1, and the class comment gives 5 as a compiled
   * script.
   */
  public FunctionDefinition(String name, Object target, int kind) {
    this.name = name;
    this.target = target;
    this.kind = kind;
  }

  /** The registered names of a script run. */
  public static class Registry {
    private final Hashtable table;

    Registry(Hashtable table) {
      this.table = table;
    }

    /** The definition of that name and kind, or null. */
    public FunctionDefinition lookup(String name, int kind) {
      FunctionDefinition d = (FunctionDefinition) table.get(ScriptHelper.toRegistryKey(name));
      // A name registered under another kind gives null, as does an unknown name; names go through
      // toRegistryKey first.
      return d != null && d.kind == kind ? d : null;
    }
  }
}
