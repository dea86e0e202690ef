package LorraRex;

import java.util.ArrayList;
import java.util.Map;

/**
 * The entries of a data store as name and text pairs, in name order.
 */
public class DataSourceAdapter {
  private final ArrayList<String[]> entries = new ArrayList<String[]>();

  public DataSourceAdapter(EngineDefaults defaults, DataStore store) {
    if (store != null) {
      for (Map.Entry<String, Object> e : new java.util.TreeMap<String, Object>(store).entrySet()) {
        Object v = e.getValue();
        entries.add(new String[]{e.getKey(), v instanceof byte[] ? StringUtil.bytesToString((byte[]) v) : v instanceof java.io.InputStream ? null : String.valueOf(v)});
      }
    }
  }

  ArrayList<String[]> getEntries() {
    return entries;
  }
}
