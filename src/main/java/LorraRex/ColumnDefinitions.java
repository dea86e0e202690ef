/*
 * Builds an in-memory result table that describes data types. buildColumnTable turns each column
 * spec into column metadata and loads the row vectors into a ResultTable.
 */
package LorraRex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ColumnDefinitions
{
  /**
   * Ten type-description columns, each giving a name, a size of 255 and a java.sql.Types code.
   */
  public static final ColumnSpec[] COLUMNS = {
    new ColumnSpec("TypeName", 255, Types.VARCHAR)
    ,new ColumnSpec("ProviderDbType",255, Types.INTEGER)
    ,new ColumnSpec("ColumnSize",255, Types.INTEGER)
    ,new ColumnSpec("CreateFormat",255, Types.VARCHAR)
    ,new ColumnSpec("CreateParameters", 255, Types.VARCHAR)
    ,new ColumnSpec("DataType", 255, Types.VARCHAR)
    ,new ColumnSpec("IsFixedLength", 255, Types.BOOLEAN)
    ,new ColumnSpec("IsFixedPrecisionScale", 255, Types.BOOLEAN)
    ,new ColumnSpec("MaximumScale",255, Types.INTEGER)
    ,new ColumnSpec("MinimumScale",255, Types.INTEGER)
  };

	public static SelectStatement buildColumnTable(ColumnSpec[] cols, Vector data, ConnectionContext context)
	{
		ColumnMeta[] cm = new ColumnMeta[cols.length];
		for(int i=0;i<cols.length;++i)
		{
			// Each column gets two extra entries, "SystemDataType" and the SQL type name of its
			// Types code.
			List exts=new ArrayList();
			exts.add("SystemDataType");
			exts.add(SqlTypes.typeName(cols[i].type));
			cm[i]= new ColumnMeta(-1,"","","","",cols[i].name,cols[i].name, cols[i].type,0,2000,0,0,false,false,false,true,true,false,false, null, null,exts);
		}

		ResultTable table=new ResultTable(cm, context);
		// Every element of data must itself be a Vector, and its items become one row in the order
		// given.
		for(Vector v:(Vector<Vector>)data)table.addRow(v.toArray());

		return table;
	}
}
