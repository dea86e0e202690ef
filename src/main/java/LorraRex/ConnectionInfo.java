package LorraRex;

import java.util.List;

/**
 * The connection as the engine sees it: its properties and where it comes from.
 */
public interface ConnectionInfo {
  /** The value of a connection property; names ignore case, spaces and underscores. */
  String getProperty(String name);

  /**
   * The value is an Object; how it is stored is up to the implementation.
   */
  void setProperty(String name, Object value);

  /** A property as a truth value, or the default when it has none. */
  boolean getBoolean(String name, boolean defaultValue);

  /** The names of the properties that have a value, as a new list the caller may change. */
  List<String> getPropertyNames();

  /** A text that is the same for connections made with the same properties. */
  String getHashCode();

  /** The connection string the connection was made from. */
  String getConnectionObject();

  /** The connection file the connection was made from, or null when it came from a URL. */
  String getFilePath();

  String getCatalog();

  String getSchema();

  /** The temporary tables of the connection's session. */
  Session getTempTableStore();

  /** The MaxRows setting, or -1. */
  int getMaxResults();

  ConnectionInfo getConnectionInfo();

  /** The dialect of the cache database (CacheConnection), opened on first use and closed with the connection; null without one. */
  SqlDialect getCache() throws ProcessingException;

  /** The tables of a schema that the service lists (Analytics), the one named or, with no name, all. */
  TableInfo[] findTables(String catalog, String schema, String table) throws ProcessingException;
}
