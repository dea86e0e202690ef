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

  /** The rows of a temporary table (the name ignores case), made empty when it does not exist. */
  public synchronized List<ResultRow> getTempTable(String name) {
    return tempTables.computeIfAbsent(name.toUpperCase(), k -> new ArrayList<ResultRow>());
  }

  /** Removes a temporary table and gives its rows, or null when it does not exist. */
  public synchronized List<ResultRow> removeTempTable(String name) {
    return tempTables.remove(name.toUpperCase());
  }
}
