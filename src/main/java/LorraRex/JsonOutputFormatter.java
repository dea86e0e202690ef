package LorraRex;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Base of the formatters that write JSON: the text is built in a buffer and flushed to the output
 * stream.
 */
public abstract class JsonOutputFormatter extends OutputFormatter {
  protected StringBuffer buffer = new StringBuffer();
  /** The columns to write by name, * for all. */
  protected Hashtable<String, ColumnSpec> columnSpecs;

  @Override
  public void initResponse(ContextHolder context) throws ProcessingException {
    super.initResponse(context);
    // A copy, so adding "*" below leaves selectedColumns unchanged.
    columnSpecs = new Hashtable<String, ColumnSpec>(selectedColumns);
    // No selected columns means every column.
    if (columnSpecs.isEmpty()) {
      columnSpecs.put("*", new ColumnSpec());
    }
  }

  public static String escapeJson(String s) {
    if (s == null) {
      // Null is written as an empty string, not as null.
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  /** Writes the buffer to the output stream and empties it. */
  public void flush(ContextHolder context) throws ProcessingException {
    try {
      if (context.outputStream != null) {
        context.outputStream.write(StringUtil.toBytes(buffer.toString()));
        context.outputStream.flush();
      }
      // The buffer is emptied even when there is no output stream, so its text is then dropped.
      buffer.setLength(0);
    } catch (IOException e) {
      throw new ProcessingException("rsb:json_response", "Unable to write JSON to the response. " + StringUtil.describe(e));
    }
  }

  /** Runs the response: writes what is buffered. */
  public void execute(ContextHolder context) throws ProcessingException {
    flush(context);
  }
}
