package LorraRex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How rows are copied into a cache table.
 */
public class TransferConfig implements Cloneable {
  /** The end of the temporary table's name; empty for the default. */
  public String tempSuffix;
  /** Whether the temporary table is made from the source's columns rather than like the target. */
  public boolean createFromSource;
  /** Whether each data step runs as one transaction. */
  public boolean safeMode;
  /** Seconds a statement may take; less than 0 for the transfer to choose. */
  public int timeout = -1;
  /** Rows sent in one batch. */
  public int batchSize = 500;
  /** How a bulk copy is made, for databases that offer one. */
  public Object bulkMode;
  public Object bulkCopyOptions;
  /** Whether new columns get the database's default clause. */
  public boolean includeDefaults;
  public boolean historyMode;
  /** The first source row to copy. */
  public int startIndex;
  /** Whether column names are matched ignoring case; a transfer sets it from caseSensitive. */
  public boolean ignoreCase = true;
  public boolean caseSensitive;
  /** The operations of the transfer (1: the table gains the source's columns it lacks). */
  public int operations;
  /** Options of the operations: 0x10 changes column sizes, 0x20 column types. */
  public int options;
  /** 0 sends rows in batches, 1 each row alone. */
  public int insertMode;
  /** The source's large-object columns. */
  public Object[] lobColumns;
  public int fetchMode;
  /** The values of the request's scope, by column: a table without keys has only its rows with them replaced; all when empty. */
  public Map<String, String> scope = new LinkedHashMap<String, String>();

  public boolean hasOperation(int operation) {
    return (operations & operation) != 0;
  }

  public boolean hasOption(int option) {
    return (options & option) != 0;
  }

  public TransferConfig copy() {
    try {
      return (TransferConfig) clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
