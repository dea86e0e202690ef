package LorraRex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The merged properties of one connection, under normalised names (lower case, no spaces, and no
 * underscores unless the name starts with one), with the names the caller gave explicitly.
 */
public class ConnectionSettings {
  private final String kind;
  private final String url;
  private final Hashtable<String, Object> properties;
  private final Hashtable<String, Object> explicitProperties;

  public ConnectionSettings(String kind, String url, Hashtable<String, Object> properties, Hashtable<String, Object> explicitProperties) {
    this.kind = kind;
    this.url = url;
    this.properties = properties;
    this.explicitProperties = explicitProperties;
  }

  /**
   * Spaces are dropped, then the name is lower-cased. "Auth Scheme" and "auth_scheme" both give
   * "authscheme", while "_Auth_Scheme" keeps its underscores as "_auth_scheme".
   */
  public static String normalize(String name) {
    String k = name.replace(" ", "").toLowerCase();
    return k.startsWith("_") ? k : k.replace("_", "");
  }

  public String getUrl() {
    return url;
  }

  public Object get(String name) {
    return properties.get(normalize(name));
  }

  public void put(String name, Object value) {
    // A null value removes the name, since a Hashtable holds no null values.
    if (value == null) {
      properties.remove(normalize(name));
    } else {
      properties.put(normalize(name), value);
    }
  }

  public List<String> getNames() {
    // This is a new list, so changing it does not change the properties.
    return new ArrayList<String>(properties.keySet());
  }

  /**
   * This is the table itself; ConnectionManager copies from it when a connection with the same
   * string is made.
   */
  public Hashtable<String, Object> getProperties() {
    return properties;
  }
}

