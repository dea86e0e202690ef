package LorraRex;

import java.util.HashMap;
import java.util.Map;

/**
 * A row of a tree being read: a value per column, the column found by the last segment of a path
 * (ignoring case) among the field indexes; nested names are joined with the separator.
 */
public class TreeNode {
  char separator = '_';
  private HashMap fieldIndexes = new HashMap();
  private final HashMap<Integer, Object> values = new HashMap<Integer, Object>();

  public void setSeparator(char separator) {
    this.separator = separator;
  }

  public void setFieldIndexes(HashMap fieldIndexes) {
    this.fieldIndexes = fieldIndexes;
  }

  /** Sets the value of the column that the path names; a path of no column is left out. */
  public void setValue(String path, Object value) {
    Object index = fieldIndexes.get(path.substring(path.lastIndexOf('/') + 1).toLowerCase());
    if (index != null) {
      values.put((Integer) index, value);
    }
  }

  /** The row: each column by name with its value. */
  ResultRow toRow() throws ProcessingException {
    ResultRow row = RowFactory.newRow();
    for (Object e : fieldIndexes.entrySet()) {
      Object v = values.get(((Map.Entry) e).getValue());
      row.setValue((String) ((Map.Entry) e).getKey(), v == null ? null : v.toString());
    }
    return row;
  }
}
