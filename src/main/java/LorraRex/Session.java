package LorraRex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The session a statement runs in: the temporary tables (names ending in #TEMP) that INSERT
 * statements filled, until they are read.
 */
public class Session {
  private final Hashtable<String, List<ResultRow>> tempTables = new Hashtable<String, List<ResultRow>>();
  private final ConnectionInfo connection;

  public Session(ConnectionInfo connection) {
    this.connection = connection;
  }

  /**
   * Refuses an operation that needs a permission (such as diskio, to read or write local files)
   * which the connection's ProviderPermissions (a comma list), when set, does not grant.
   */
  public void check(String permission, String operation) throws ProcessingException {
    String granted = connection.getProperty("ProviderPermissions");
    // Without ProviderPermissions nothing is refused; when set, the permission must be one of its
    // comma entries.
    if (granted != null && !StringUtil.contains(StringUtil.split(granted, ","), permission, true)) {
      throw ErrorFactory.create(new ErrorDetail(ErrorType.SQL, 393220, "The operation " + operation + " needs the permission " + permission
          + ", which ProviderPermissions does not grant."));
    }
  }

  /** The rows of a temporary table (the name ignores case), made empty when it does not exist. */
  public synchronized List<ResultRow> getTempTable(String name) {
    // Names go to upper case, so a#temp and A#TEMP are one table; a missing table is created empty
    // and kept.
    return tempTables.computeIfAbsent(name.toUpperCase(), k -> new ArrayList<ResultRow>());
  }

  /** Removes a temporary table and gives its rows, or null when it does not exist. */
  public synchronized List<ResultRow> removeTempTable(String name) {
    // Removing hands over the rows, so a temporary table is read once.
    return tempTables.remove(name.toUpperCase());
  }
}
