package LorraRex;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a JSON document as a stream of tokens into rows. parse calls beginToken and endToken with
 * "{", "}", "[" and "]" for objects and arrays, and with a member's name when it begins and when
 * its value is read (a scalar's text in currentValue). currentPath is the path of the member
 * being read (/json/children/name; the elements of an array share its path). A member whose path
 * is in fieldMappings is read whole, as JSON text. A scalar member directly under one of paths
 * sets its column of currentNode; emitRow sends currentNode as a row of the request. The first
 * error of the handlers is raised when the document has been read.
 */
public abstract class AbstractDBFile {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  protected final ProcedureRequest request;
  protected TreeNode currentNode = new TreeNode();
  protected Exception error;
  protected StringBuilder currentPath = new StringBuilder("/json");
  protected HashMap<String, String> fieldMappings = new HashMap<String, String>();
  protected ArrayList<String> paths = new ArrayList<String>();
  protected String currentValue;

  public AbstractDBFile(ProcedureRequest request) throws ProcessingException {
    this.request = request;
    paths.add("/json");
  }

  public void parse(String json) throws ProcessingException {
    // Each entry holds a member's name, the length of currentPath before the name was appended,
    // and the depth at its name.
    ArrayDeque<Object[]> members = new ArrayDeque<Object[]>();
    int depth = 0;
    try (JsonParser p = MAPPER.getFactory().createParser(json)) {
      for (JsonToken t = p.nextToken(); t != null; t = p.nextToken()) {
        // Cleared first, so handlers for containers and names never see the previous scalar's
        // text.
        currentValue = null;
        if (t == JsonToken.FIELD_NAME) {
          members.push(new Object[]{p.currentName(), currentPath.length(), depth});
          currentPath.append('/').append(p.currentName());
          beginToken(p.currentName());
          if (fieldMappings.containsKey(currentPath.toString())) {
            // readTree consumes the whole value and leaves the parser on its last token, so depth
            // is unchanged and the member closes in this pass.
            p.nextToken();
            currentValue = MAPPER.readTree(p).toString();
          } else {
            // A name changes no depth; its member closes only after its value.
            continue;
          }
        } else if (t == JsonToken.START_OBJECT || t == JsonToken.START_ARRAY) {
          depth++;
          beginToken(t == JsonToken.START_OBJECT ? "{" : "[");
          // An opening token never closes a member; its END token will.
          continue;
        } else if (t == JsonToken.END_OBJECT || t == JsonToken.END_ARRAY) {
          depth--;
          endToken(t == JsonToken.END_OBJECT ? "}" : "]");
        } else {
          currentValue = t == JsonToken.VALUE_NULL ? null : p.getText();
        }
        // A member closes when depth is back to what it was at its name: right after a scalar, or
        // after the end token of its object or array.
        if (!members.isEmpty() && (Integer) members.peek()[2] == depth) {
          Object[] member = members.pop();
          endToken((String) member[0]);
          currentPath.setLength((Integer) member[1]);
        }
      }
    } catch (Exception e) {
      // The first error wins: one recorded by a handler is kept over a later parse failure.
      error = error == null ? e : error;
    }
    // Handler errors recorded without throwing are raised here, after the whole document was read.
    if (error != null) {
      throw ErrorFactory.wrap(error);
    }
  }

  public void beginToken(String token) {
  }

  /** After a member's value: sets its column when it is a scalar directly under one of paths. */
  public void endToken(String token) {
    String path = currentPath.toString();
    for (String base : paths) {
      // Containers and JSON nulls leave currentValue null and set nothing; a path under several
      // bases sets one column per base.
      if (currentValue != null && path.startsWith(base + "/")) {
        // With base /json and separator '.', path /json/items/id sets column /json/items.id.
        currentNode.setValue(base + "/" + path.substring(base.length() + 1).replace('/', currentNode.separator), currentValue);
      }
    }
  }

  protected void emitRow() throws ProcessingException {
    // The row is filled from currentNode before pushRow sends it.
    request.getRow().copyFrom(currentNode.toRow());
    request.pushRow();
  }
}
