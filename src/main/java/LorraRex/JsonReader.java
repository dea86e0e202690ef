package LorraRex;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a JSON document by paths: /json is the document, /json/a/b a member of a member, and
 * [n] (from 1) an element of an array, as in /json/value/[2]/name. Rows are read as flat keys:
 * the members of nested objects are joined to their parents' names with "_", and arrays are kept
 * as their JSON text.
 */
public class JsonReader {
  /**
   * Lenient allows single quotes, unquoted names and comments, and it also makes a missing path in
   * seek yield no value instead of an error.
   */
  private boolean lenient;
  private boolean arrays;
  private String text;
  private JsonNode root;
  private JsonNode current;

  public void setLenient(boolean lenient) {
    this.lenient = lenient;
  }

  /** Whether rows hold the elements of arrays by their index from 0 (a_0_b) rather than the arrays' text. */
  public void setArrays(boolean arrays) {
    this.arrays = arrays;
  }

  public void load(String text) {
    this.text = text;
    // Clearing the tree makes the next lookup parse the new text.
    this.root = null;
  }

  public void parse() throws ProcessingException {
    try {
      ObjectMapper mapper = lenient ? JsonMapper.builder().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES)
          .enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES).enable(JsonParser.Feature.ALLOW_COMMENTS).build() : new ObjectMapper();
      // Blank or null text reads as JSON null, so it yields no rows rather than a parse error.
      root = text == null || text.trim().isEmpty() ? mapper.nullNode() : mapper.readTree(text);
      current = root;
    } catch (Exception e) {
      throw new ProcessingException("json", "The response is not valid JSON: " + StringUtil.describe(e));
    }
  }

  private JsonNode find(String path) throws ProcessingException {
    if (root == null) {
      parse();
    }
    JsonNode node = root;
    boolean first = true;
    for (String step : path.split("/")) {
      // Once a step finds nothing, the rest are skipped and the result is null.
      if (step.isEmpty() || node == null) {
        continue;
      }
      String name = step;
      int index = -1;
      int bracket = step.indexOf('[');
      if (bracket >= 0 && step.endsWith("]")) {
        // The index must be digits. [1] is the first element; [0] selects no element.
        index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1));
        name = step.substring(0, bracket);
      }
      // A step like "[2]" has an empty name and only indexes the current node, as in
      // /json/value/[2]/name.
      if (!(first && name.equals("json")) && !name.isEmpty()) {
        node = node.get(name);
      }
      if (index >= 1 && node != null) {
        node = node.get(index - 1);
      }
      first = false;
    }
    // A JSON null is returned as a node, not as null, so hasPath is true for a member that holds
    // null.
    return node == null || node.isMissingNode() ? null : node;
  }

  public boolean hasPath(String path) throws ProcessingException {
    return find(path) != null;
  }

  /** Moves to the path; a path the document lacks is an error, unless the reader is lenient (then there is no value). */
  public void seek(String path) throws ProcessingException {
    current = find(path);
    if (current == null && !lenient) {
      throw new ProcessingException("json", "The response has no " + path + ".");
    }
  }

  /** The JSON text at the current path; a string keeps its quotes. */
  public String readValue() {
    // A string keeps its quotes: abc reads as "abc".
    return current == null ? null : current.toString();
  }

  /** The rows at the path: each element of an array, or the object itself. */
  public ResultRow[] readRows(String path) throws ProcessingException {
    JsonNode node = find(path);
    ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
    // An array gives one row per element, a missing path or JSON null gives none, and any other
    // value gives one row.
    if (node != null && node.isArray()) {
      for (JsonNode element : node) {
        rows.add(toRow(element));
      }
    } else if (node != null && !node.isNull()) {
      rows.add(toRow(node));
    }
    return rows.toArray(new ResultRow[0]);
  }

  private ResultRow toRow(JsonNode node) {
    ResultRow row = RowFactory.newRow();
    if (node.isObject()) {
      flatten(node, "", row);
    } else {
      // A scalar element becomes one row with a single column, "value".
      putValue(row, "value", node);
    }
    return row;
  }

  private void flatten(JsonNode node, String prefix, ResultRow row) {
    Iterator<Map.Entry<String, JsonNode>> fields = node.isArray() ? null : node.fields();
    // Objects and arrays share this loop. Array elements are keyed by their index from 0.
    for (int i = 0; node.isArray() ? i < node.size() : fields.hasNext(); i++) {
      Map.Entry<String, JsonNode> f = node.isArray() ? Map.entry(String.valueOf(i), node.get(i)) : fields.next();
      String key = prefix.isEmpty() ? f.getKey() : prefix + "_" + f.getKey();
      // Empty objects and arrays are not descended into; they are stored as "{}" or "[]". Example:
      // {"a":{"b":1},"c":[1,2]} gives a_b=1 and c=[1,2], or c_0=1 and c_1=2 with arrays set.
      if ((f.getValue().isObject() || (arrays && f.getValue().isArray())) && f.getValue().size() > 0) {
        flatten(f.getValue(), key, row);
      } else {
        putValue(row, key, f.getValue());
      }
    }
  }

  private static void putValue(ResultRow row, String key, JsonNode value) {
    try {
      // Scalars go in as plain text, so strings lose their quotes. Containers go in as JSON text,
      // and JSON null goes in as null.
      row.setValue(key, value.isNull() ? null : value.isValueNode() ? value.asText() : value.toString());
    } catch (ProcessingException e) {
      // a row of ours does not refuse values
    }
  }
}
