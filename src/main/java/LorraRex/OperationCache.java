package LorraRex;

import java.util.ArrayList;

/**
 * Rows kept for procedures, so that a call of one gives them without running it. prepare picks
 * the kept rows that agree with the call's input.
 */
public class OperationCache {
  private static final ArrayList<ProcedureInterface> procedures = new ArrayList<ProcedureInterface>();
  private static final ArrayList<ResultRow[]> rows = new ArrayList<ResultRow[]>();
  private static final ArrayList<ResultRow[]> selected = new ArrayList<ResultRow[]>();

  /** The index of the rows kept for the procedure, or -1. */
  public static synchronized int find(ProcedureInterface procedure) {
    return procedures.indexOf(procedure);
  }

  /** Selects the kept rows whose values agree with the input's attributes of the same names. */
  public static synchronized void prepare(ItemContext input, int index) throws ProcessingException {
    ArrayList<ResultRow> match = new ArrayList<ResultRow>();
    BaseContext item = input.getItem();
    for (ResultRow row : rows.get(index)) {
      boolean ok = true;
      for (String key : row.getKeys()) {
        String wanted = item.getAttribute(key);
        // A key the input lacks never excludes a row; only a differing value does, and a row value
        // of null differs from any wanted value.
        ok &= wanted == null || wanted.equals(row.getValue(key));
      }
      if (ok) {
        match.add(row);
      }
    }
    // set replaces an existing entry and does not grow the list, so selected must already hold a
    // slot at index.
    selected.set(index, match.toArray(new ResultRow[0]));
  }

  public static synchronized ResultRow[] getRows(int index) {
    return selected.get(index);
  }
}
