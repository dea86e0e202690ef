package LorraRex;

import java.util.ArrayList;

/**
 * A relation of a query plan to another source of rows: the child's columns take the values of the
 * parent table's foreign keys, row by row; or, with a where text, the child's column takes the
 * values that the subquery of that text (WHERE column IN (SELECT ...)) selects.
 */
public class Relation {
  public final String table;
  public final String where;
  /** The child's columns and the parent's keys that give them values, pair by pair. */
  public final ArrayList<String[]> mappings = new ArrayList<String[]>();

  public Relation() {
    // No table, no where text and no mappings.
    this((String) null, null, null, null);
  }

  public Relation(String column, String table, String foreignKey) {
    this(column, table, foreignKey, null);
  }

  public Relation(String column, String table, String foreignKey, String where) {
    this.table = table;
    this.where = where;
    // A null column adds no mapping, so mappings stays empty.
    if (column != null) {
      addColumnMapping(column, foreignKey);
    }
  }

  /** A relation over several columns, which addColumnMapping pairs with the keys. */
  public Relation(String[] columns, String table, String[] foreignKeys, String[] otherColumns) {
    this((String) null, table, null, null);
  }

  public void addColumnMapping(String column, String foreignKey) {
    // Each pair is {child column, parent key}, kept in the order added.
    mappings.add(new String[]{column, foreignKey});
  }
}
