package LorraRex;

/**
 * Helpers of feed calls.
 */
public class FeedUtil {
  /** The key of a feed address among a run's custom rows: the address without its query. */
  public static String toKey(String url) {
    // Everything from the first ? is cut and the rest lowercased: /Items?top=5 gives /items.
    return url.replaceAll("\\?.*$", "").toLowerCase();
  }

  /** The item's attributes as a JSON object, each value as text. */
  public static String toRequestBody(BaseContext item) throws ProcessingException {
    JsonBuilder body = new JsonBuilder();
    for (Object name : item.getNames(null, false)) {
      body.put("/json/" + name, item.getAttribute((String) name), ValueType.STRING);
    }
    return body.toString();
  }
}
