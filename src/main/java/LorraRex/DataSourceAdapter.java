package LorraRex;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The entries of a data store as name and text pairs, in name order.
 */
public class DataSourceAdapter {
  private final ArrayList<String[]> entries = new ArrayList<String[]>();

  public DataSourceAdapter(EngineDefaults defaults, DataStore store) {
    // Without a store there are no entries.
    if (store != null) {
      // The TreeMap sorts by name, since a Hashtable has no order.
      for (Map.Entry<String, Object> e : new TreeMap<String, Object>(store).entrySet()) {
        Object v = e.getValue();
        // Bytes become text, a stream is not read and gives null, and anything else gives
        // String.valueOf.
        entries.add(new String[]{e.getKey(), v instanceof byte[] ? StringUtil.bytesToString((byte[]) v) : v instanceof InputStream ? null : String.valueOf(v)});
      }
    }
  }

  ArrayList<String[]> getEntries() {
    return entries;
  }
}
