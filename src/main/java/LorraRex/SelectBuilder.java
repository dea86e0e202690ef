package LorraRex;

import java.util.Vector;

/**
 * The rows a bulk copy sends: given as a cursor, or built from rows of values.
 */
public class SelectBuilder {
  private final SelectStatement rows;
  private ColumnMeta[] columns;
  private Vector<Vector> values;

  public SelectBuilder(SelectStatement rows, Object options) {
    this.rows = rows;
  }

  public SelectBuilder(QueryContext context, Object options) {
    this.rows = null;
  }

  /** The rows to build: each a vector of values, one per column. */
  public SelectBuilder withValues(ColumnMeta[] columns, Vector<Vector> values) {
    this.columns = columns;
    this.values = values;
    return this;
  }

  public SelectStatement build() {
    // A given cursor is returned as it is, and any values are ignored.
    if (rows != null) {
      return rows;
    }
    // Otherwise the rows are built into a table without a connection; withValues must have been
    // called first.
    ResultTable table = new ResultTable(columns, (ConnectionContext) null);
    for (Vector row : values) {
      table.addRow(row.toArray());
    }
    return table;
  }
}
