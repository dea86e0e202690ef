package LorraRex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a JSON document from values put at paths: /json/a/b (the leading /json may be left out)
 * sets member b of member a, and [n] (from 0) an element of an array, as in /json/relations[1]/url;
 * /json[n]/... makes the document itself an array.
 */
public class JsonBuilder {
  /**
   * One mapper serves every builder; it is used only to read text into trees.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private JsonNode root;

  public JsonBuilder() {
  }

  /** A builder that starts from a document: what is put then goes over it. */
  public JsonBuilder(String json) {
    root = raw(json);
  }

  /** Puts a value of the given type: text is quoted, numbers and booleans are not, ARRAY is JSON text. */
  public void put(String path, String value, ValueType type) throws ProcessingException {
    JsonNodeFactory f = JsonNodeFactory.instance;
    JsonNode node;
    if (value == null || type == ValueType.NULL) {
      node = f.nullNode();
    } else if (type == ValueType.NUMBER && value.trim().matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
      node = f.numberNode(new BigDecimal(value.trim()));
    } else if (type == ValueType.BOOLEAN && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
      node = f.booleanNode(Boolean.parseBoolean(value));
    } else if (type == ValueType.ARRAY) {
      // Text that is not a JSON array is split on commas into strings. "[a, b]" becomes ["a","b"],
      // and commas inside an item are not respected.
      node = raw(value);
      if (!node.isArray()) {
        ArrayNode items = f.arrayNode();
        for (String item : value.replaceAll("^\\s*\\[|\\]\\s*$", "").split(",")) {
          items.add(item.trim());
        }
        node = items;
      }
    } else {
      node = f.textNode(value);
    }
    set(path, node);
  }

  /** Puts a value that is JSON text already; text that is not JSON is put as a string. */
  public void put(String path, String rawJson) throws ProcessingException {
    set(path, raw(rawJson));
  }

  private static JsonNode raw(String text) {
    try {
      return MAPPER.readTree(text);
    } catch (Exception e) {
      // Anything Jackson cannot parse becomes a single string node.
      return JsonNodeFactory.instance.textNode(text);
    }
  }

  private void set(String path, JsonNode value) {
    ArrayList<Object> keys = new ArrayList<Object>();
    String[] steps = path.split("/");
    for (int i = 0; i < steps.length; i++) {
      // Splits a step into a name and trailing indexes: "relations[1]" gives "relations" and 1;
      // "a[0][2]" gives "a", 0 and 2.
      Matcher m = Pattern.compile("([^\\[]*)((\\[\\d+\\])*)").matcher(steps[i]);
      // Empty steps, from a leading or doubled slash, are skipped. So is any step that does not
      // match the pattern, such as "a[x]".
      if (steps[i].isEmpty() || !m.matches()) {
        continue;
      }
      // "json" is dropped only as the first named step. In /json/json/a the second "json" is a
      // real member.
      boolean rootName = keys.isEmpty() && m.group(1).equals("json") && (i == 0 || i == 1);
      if (!m.group(1).isEmpty() && !rootName) {
        keys.add(m.group(1));
      }
      for (String index : m.group(2).replace("]", "").split("\\[")) {
        if (!index.isEmpty()) {
          keys.add(Integer.valueOf(index));
        }
      }
    }
    JsonNodeFactory f = JsonNodeFactory.instance;
    if (root == null) {
      // The first put fixes the root as an object or an array. A later path whose first key is of
      // the other kind fails with a ClassCastException.
      root = !keys.isEmpty() && keys.get(0) instanceof Integer ? f.arrayNode() : f.objectNode();
    }
    JsonNode container = root;
    for (int i = 0; i < keys.size(); i++) {
      Object key = keys.get(i);
      boolean last = i == keys.size() - 1;
      JsonNode child = last ? value : get(container, key);
      // A missing or scalar value on the way is replaced by a new container shaped by the next
      // key. After a=1, putting a/b turns a into {"b":...}.
      if (!last && (child == null || !child.isContainerNode())) {
        child = keys.get(i + 1) instanceof Integer ? f.arrayNode() : f.objectNode();
      }
      if (key instanceof Integer) {
        ArrayNode array = (ArrayNode) container;
        // Pads the array with nulls up to the index. Putting [2] into an empty array gives
        // [null,null,value].
        while (array.size() <= (Integer) key) {
          array.addNull();
        }
        array.set((Integer) key, child);
      } else {
        ((ObjectNode) container).set((String) key, child);
      }
      container = child;
    }
  }

  private static JsonNode get(JsonNode container, Object key) {
    return key instanceof Integer ? container.get((Integer) key) : container.get((String) key);
  }

  @Override
  public String toString() {
    // With nothing put, the document is an empty object.
    return root == null ? "{}" : root.toString();
  }
}
