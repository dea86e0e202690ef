package LorraRex;

import java.util.Arrays;
import java.util.Vector;

/**
 * What is known of an operation before it runs: its name, its sources, and the columns its caller
 * asks for (the input's columns attribute, a comma list). It builds the operation's input from the
 * caller's values, leaving out the format options (names starting with @), and in info mode
 * describes the operation instead of running it.
 */
public class OperationInfo {
  private final String displayName;
  private String[] sources = new String[0];
  private String columns;
  public boolean ignoreVariables;

  public OperationInfo(String base, String displayName) {
    this.displayName = displayName;
  }

  public void setSources(String[] sources) {
    this.sources = sources;
  }

  public BaseContext buildInput(BaseContext variables, ContextHolder context) {
    BaseContext input = new BaseContext();
    for (Object n : variables.getNames(null, true)) {
      String name = (String) n;
      // Names starting with @ are format options and stay out of the operation's input.
      if (!name.startsWith("@")) {
        input.setValues(name, variables.getAttributeValues(name, false));
      }
    }
    // getColumns reports the value from the last buildInput call, which is null when that input
    // had no columns attribute.
    columns = variables.getAttribute("columns");
    return input;
  }

  public String getColumns() {
    return columns;
  }

  /** Sends one item per column asked for (operation, column), or one item of the operation. */
  public void describe(ContextHolder context) throws ProcessingException {
    String asked = context.peekScope().getAttribute("columns");
    // A single null entry still yields one item, with no column, when nothing is asked; for
    // example "a, b" gives two items, a and b.
    String[] list = StringUtil.isNullOrEmpty(asked) ? new String[]{null} : asked.split(",");
    for (String column : list) {
      BaseContext item = new BaseContext();
      item.setValue("operation", displayName);
      item.setValues("source", new Vector<String>(Arrays.asList(sources)));
      if (column != null) {
        item.setValue("column", column.trim());
      }
      context.dispatch(item);
    }
  }
}
