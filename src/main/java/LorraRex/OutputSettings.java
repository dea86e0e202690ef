package LorraRex;

import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

/**
 * How a script run writes its response: the format and its options, and what the run knows of
 * itself.
 */
public class OutputSettings {
  private static int flags;

  public String operationName;
  public SelectStatement reader;
  public String format;
  /** "info" when operations are to describe themselves rather than run. */
  public String kind;
  public String jsonpCallback;
  public boolean compactTable;
  public boolean googleGadget;
  public String chunkSize;
  public String extraOption;
  public String serialNo;
  public String appRoot;
  public String appBin;
  public Stack responseStack = new Stack();
  /** Items a child run shares with its parent. */
  public Vector sharedKeys = new Vector();
  /** Format options such as ex_non_rss. */
  public final HashSet<String> options = new HashSet<String>();

  /** Engine-wide switches; flag 0 lets scripts create items whose names start with _. */
  public static boolean isFlagSet(int flag) {
    // flag is a bit position, so flag 3 tests the bit of value 8; Java shifts by flag mod 32, so
    // flag 32 tests bit 0. flags is shared by all instances.
    return (flags & (1 << flag)) != 0;
  }
}
