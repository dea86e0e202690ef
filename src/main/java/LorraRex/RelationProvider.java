package LorraRex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Supplies the relations of a table to the engine when relations are enabled. The criteria are
 * the column = value terms of the statement's WHERE condition.
 */
public class RelationProvider {
  /**
   * Starts false. Nothing here enables it.
   */
  protected boolean relationsEnabled;
  protected final ConnectionContext context;
  protected final ConnectionInfo dataSource;
  /**
   * Starts empty. addAll fills it from a WHERE condition.
   */
  protected final Criteria criteria = new Criteria();

  public RelationProvider(ConnectionContext context, ConnectionInfo dataSource) {
    this.context = context;
    this.dataSource = dataSource;
  }

  /** The relations of the table; none here. */
  public ArrayList<Relation> getRelations(String catalog, String schema, String table, String rscPath) throws ProcessingException {
    // Returns a new empty list on each call, so a caller may add to it.
    return new ArrayList<Relation>();
  }

  /** The known columns of the table. */
  public ColumnMeta[] getInformationColumns(String catalog, String schema, String table) throws Exception {
    ArrayList<ColumnMeta> columns = new ArrayList<ColumnMeta>();
    // Copies the columns into a new array, in the order they are given.
    for (ColumnMeta c : MetadataHelper.getColumns(dataSource, catalog, schema, table).getColumns()) {
      columns.add(c);
    }
    return columns.toArray(new ColumnMeta[0]);
  }

  /** The WHERE condition's terms by column (names ignore case); an IN term's column has no value. */
  public static class Criteria extends LinkedHashMap<String, String> {
    public void addAll(SqlExpression where) {
      for (Map.Entry<String, String> e : ProcedureParser.equalities(where).entrySet()) {
        // Keys are lower-cased, so "Id" and "ID" share one entry and the later value replaces the
        // earlier one. The entry stays in the place the first one took.
        put(e.getKey().toLowerCase(), e.getValue());
      }
    }

    public boolean hasColumn(String name) {
      // The name must not be null.
      return containsKey(name.toLowerCase());
    }

    public Filter getColumn(String name) {
      // A column that is absent, or that comes from an IN term, gives a filter with a null value.
      // The filter keeps the name as given.
      return new Filter(name, get(name.toLowerCase()), ComparisonOperator.EQUAL, null);
    }
  }
}
