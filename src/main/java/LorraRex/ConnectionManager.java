package LorraRex;

import java.util.Hashtable;

/**
 * Keeps the settings of the open connections by connection string. A connection made with a
 * connection string that an open connection already has starts from that connection's settings.
 */
public class ConnectionManager {
  /**
   * There is one manager per class loader, so every connection shares this table.
   */
  private static final ConnectionManager instance = new ConnectionManager();
  private final Hashtable<String, ConnectionSettings> open = new Hashtable<String, ConnectionSettings>();

  public static ConnectionManager getInstance() {
    return instance;
  }

  public Object get(String url) {
    return open.get(url);
  }

  public synchronized Object create(String kind, String url, Hashtable<String, Object> props, Hashtable<String, Object> explicitProps) throws Exception {
    Hashtable<String, Object> merged = new Hashtable<String, Object>();
    ConnectionSettings known = open.get(url);
    if (known != null) {
      // The properties of an open connection with the same string go in first. The new props go in
      // after them, so a name in both takes the new value.
      merged.putAll(known.getProperties());
    }
    merged.putAll(props);
    ConnectionSettings settings = new ConnectionSettings(kind, url, merged, explicitProps);
    // The new settings replace the old ones for the string, so the next create starts from these.
    open.put(url, settings);
    return settings;
  }

  /** Forgets the settings of a connection that was closed. */
  public synchronized void release(ConnectionSettings settings) {
    // A release removes only the settings still held for the string. Releasing an older, replaced
    // set leaves the newer one in place.
    if (open.get(settings.getUrl()) == settings) {
      open.remove(settings.getUrl());
    }
  }
}
