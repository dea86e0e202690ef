package LorraRex;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes the rows of a script run to its output stream in a format. The input item's columns
 * attribute (a comma list, each {@code name} or {@code name as alias}) selects the columns; the
 * root item's {@code caption:name} and {@code format:name} attributes give a column's caption
 * and its number or date format.
 */
public abstract class OutputFormatter implements ItemCallback, ScriptOperation {
  public static class ColumnSpec {
    public String alias;
  }

  protected boolean hasFieldList;
  protected Hashtable<String, ColumnSpec> selectedColumns = new Hashtable<String, ColumnSpec>();
  protected boolean useRawNames;
  private final Vector<String> fieldList = new Vector<String>();
  private BaseContext root;
  private final IncrementalReports reports = new IncrementalReports();

  public Vector getFieldList() {
    return fieldList;
  }

  public String getCaption(String field) {
    ColumnSpec spec = selectedColumns.get(field);
    // An alias from the columns list takes precedence over the root item's caption.
    if (spec != null && spec.alias != null) {
      return spec.alias;
    }
    return root == null ? null : root.getAttribute("caption:" + field);
  }

  public String getFormat(String field) {
    return root == null ? null : root.getAttribute("format:" + field);
  }

  /** The value in the format: a number pattern for numbers, a date pattern for dates. */
  public String applyFormat(String value, String format) {
    try {
      // Numbers are tried first, and trim lets a padded value like " 12.5" parse; a bad pattern
      // also throws a RuntimeException and falls through to the date attempt.
      return new DecimalFormat(format).format(new BigDecimal(value.trim()));
    } catch (RuntimeException notANumber) {
      try {
        return DateTimeValue.parse(value).format(format);
      } catch (Exception notADate) {
        // A value that is neither a number nor a date is written unchanged.
        return value;
      }
    }
  }

  public void initResponse(ContextHolder context) throws ProcessingException {
    root = context.getRootItem();
    String columns = context.ensureItem("_input").getAttribute("columns");
    if (!StringUtil.isNullOrEmpty(columns)) {
      hasFieldList = true;
      for (String c : columns.split(",")) {
        // Splits on "as" surrounded by whitespace, in any case: "id AS Key" gives field id with
        // caption Key.
        String[] parts = c.trim().split("(?i)\\s+as\\s+");
        ColumnSpec spec = new ColumnSpec();
        spec.alias = parts.length > 1 ? parts[1].trim() : null;
        // A name listed twice keeps the later alias but appears twice in fieldList.
        selectedColumns.put(parts[0].trim(), spec);
        fieldList.add(parts[0].trim());
      }
    }
  }

  public abstract void writeRows(ContextHolder context, BaseContext row) throws ProcessingException;

  public void onItem(ContextHolder context, BaseContext item) throws ProcessingException {
    writeRows(context, item);
  }

  public IncrementalReports getIncrementalReports() {
    return reports;
  }
}
