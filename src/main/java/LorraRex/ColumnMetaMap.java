package LorraRex;

import java.sql.Types;
import java.util.ArrayList;

/**
 * The columns of a table by name (names ignore case), in their order.
 */
public class ColumnMetaMap {
  private final ArrayList<ColumnMeta> columns = new ArrayList<ColumnMeta>();

  public void add(ColumnMeta column) {
    ColumnMeta old = get(column.getName());
    // A column with the same name, ignoring case, replaces the old one in its position.
    if (old != null) {
      columns.set(columns.indexOf(old), column);
    } else {
      columns.add(column);
    }
  }

  /** The column of that name, or null. */
  public ColumnMeta get(String name) {
    for (ColumnMeta c : columns) {
      if (c.getName().equalsIgnoreCase(name)) {
        return c;
      }
    }
    return null;
  }

  /** The column of that name; an unknown name is an error. */
  public ColumnMeta getColumn(String name) throws ProcessingException {
    ColumnMeta c = get(name);
    if (c == null) {
      throw ErrorFactory.create(new ErrorDetail(ErrorType.SQL, 393218, "Unknown column " + name + "."));
    }
    return c;
  }

  public int getDataType(String name) {
    ColumnMeta c = get(name);
    // An unknown name reads as VARCHAR rather than failing.
    return c == null ? Types.VARCHAR : c.getDataType();
  }

  public Iterable<ColumnMeta> getColumns() {
    // The live list is returned, so callers see columns added later.
    return columns;
  }

  public int getColumnCount() {
    return columns.size();
  }

  public ColumnMeta getColumnAt(int index) {
    return columns.get(index);
  }
}
