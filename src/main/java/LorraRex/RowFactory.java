/*
 * Each call returns a new, separate ValueStore as an empty row.
 */
package LorraRex;

/**
 * Makes rows.
 */
public class RowFactory {
  public static ResultRow newRow() {
    return new ValueStore();
  }
}
