package LorraRex;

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
  /** Whether column names are matched ignoring case. */
  public boolean ignoreCase = true;

  public TransferConfig copy() {
    try {
      return (TransferConfig) clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
