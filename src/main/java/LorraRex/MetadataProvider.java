package LorraRex;

/**
 * Gives the columns of a table.
 */
public interface MetadataProvider {
  ColumnMeta[] getColumns(String catalog, String schema, String table) throws Exception;
}
