package LorraRex;

/**
 * Reads the rows of a JSON answer at a path, and its error message and code.
 */
public class ResponseParser {
  public ResultRow[] parseRows(String body, String resultPath) throws ProcessingException {
    JsonReader reader = new JsonReader();
    reader.load(body);
    // A null result path reads the rows at /json.
    return reader.readRows(resultPath == null ? "/json" : resultPath);
  }

  /** The first of the paths that the answer has, as text; null when it has none or is not JSON. */
  public String readFirst(String body, String[] paths) {
    JsonReader reader = new JsonReader();
    reader.load(body);
    try {
      for (String path : paths == null ? new String[0] : paths) {
        if (reader.hasPath(path)) {
          reader.seek(path);
          String v = reader.readValue();
          // A quoted string value loses its quotes, so "abc" gives abc; any other value comes as
          // written.
          return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
        }
      }
    } catch (ProcessingException e) {
      // not JSON
    }
    return null;
  }
}
