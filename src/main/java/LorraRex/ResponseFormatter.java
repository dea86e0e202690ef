package LorraRex;

/**
 * Formats a response as plain text: each item as lines {@code name: value}, one per value, and a
 * blank line; the root item at the end the same way when it has attributes.
 */
public class ResponseFormatter {
  public String formatItem(ItemView view) {
    StringBuilder sb = new StringBuilder();
    BaseContext item = view.getItem();
    for (Object n : item.getNames(null, true)) {
      for (Object v : item.getAttributeValues((String) n, false)) {
        sb.append(n).append(": ").append(v).append('\n');
      }
    }
    // An item with no values gives the empty string, without the blank line that ends every other
    // item.
    return sb.length() == 0 ? "" : sb.append('\n').toString();
  }

  public String formatEnd(ItemView view, Object error) {
    return formatItem(view);
  }
}
