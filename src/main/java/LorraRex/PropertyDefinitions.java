package LorraRex;

import java.util.List;

/**
 * A single-pass cursor over connection property definitions. Columns: 0 name, 2 included,
 * 3 default, 4 choices (comma list), 5 description, 6 required; 1, the category, is not kept.
 */
public class PropertyDefinitions {
  private final List<String[]> rows;
  private int current = -1;

  public PropertyDefinitions(List<String[]> rows) {
    this.rows = rows;
  }

  public boolean next() {
    // Stops counting at the size, so further calls past the end stay false.
    if (current < rows.size()) {
      current++;
    }
    return current < rows.size();
  }

  /** Whether the definition belongs to the generic set that connect fills defaults from. */
  public boolean isIncluded() {
    // Only "true" (any case) counts; an empty or missing column is false.
    return Boolean.parseBoolean(getValue(2));
  }

  public String getValue(int column) {
    // Valid only after next() returned true.
    String[] row = rows.get(current);
    // The file has no category column, so column 0 reads row[0] and column n reads row[n-1]; e.g.
    // 3, the default, reads row[2].
    int at = column == 0 ? 0 : column - 1;
    return column != 1 && at < row.length ? row[at] : "";
  }
}
