/*
 * Builds the schema list as a result table. Each schema in the repository metadata becomes one
 * row, with catalog "def", utf8 character set and collation, and a null SQL_PATH. Rows are wrapped
 * with the builder's columns.
 */
package LorraRex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SchemasCursorBuilder extends CursorBuilder
{
    public SchemasCursorBuilder(MetadataRepository repository, ColumnMeta[] columns) throws Exception
    {
        super(repository, columns);
    }
    
    
    @Override
    public SelectStatement getSchemas() throws Exception
    {
        List list = new ArrayList();
        List schemas = getMetadata().schemas;
        
        for (Iterator<SchemaInfo> it = schemas.iterator(); it.hasNext();)
        {
            SchemaInfo schemaMetadata = it.next();
            ResultRow row = RowFactory.newRow();
            
            // Every row carries the same fixed catalog, character set and collation; only
            // SCHEMA_NAME varies.
            row.setValue("CATALOG_NAME", "def");
            row.setValue("SCHEMA_NAME", schemaMetadata.name);
            row.setValue("DEFAULT_CHARACTER_SET_NAME", "utf8");
            row.setValue("DEFAULT_COLLATION_NAME", "utf8_general_ci");
            row.setValue("SQL_PATH",  null);

            list.add(row);
        }
        
        return new ResultTable(columns, list, repository);
    }
}
