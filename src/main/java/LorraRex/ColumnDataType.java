/*
 * Holds one column's definition as public mutable fields. getJavaType maps its SQL type name to a
 * short type name through a shared table that is filled on first use. clone copies every field
 * into a new record.
 */
package LorraRex;

import java.util.Hashtable;

public class ColumnDataType implements CloneableRecord
{
	/**
	 * Shared by all instances, and filled only inside getTypeMap.
	 */
	private static final Hashtable<String, String> sqlToJavaTypes = new Hashtable<String, String>();

	public String columnName = "";
	public String tableName = "";
	public String defaultValue = null;
	public String sqlType = "";
	public String comment = "";
	public boolean nullable = true;
	public boolean primaryKey = false;
	public boolean autoIncrement = false;
	public String length = "";
	public String precision = null;
	public String scale = null;

	public String getJavaType() throws Exception
	{
		return toJavaType(sqlType);
	}

	private static Hashtable<String, String> getTypeMap()
	{
		synchronized (sqlToJavaTypes)
		{
			// Locking on the table itself lets only the first caller fill it; later calls find it
			// non-empty and skip the puts.
			if (sqlToJavaTypes.size() == 0)
			{
				sqlToJavaTypes.put("BIT", "bool");
				sqlToJavaTypes.put("TINYINT", "int");
				sqlToJavaTypes.put("SMALLINT", "int");
				sqlToJavaTypes.put("INT", "int");
				sqlToJavaTypes.put("INTEGER", "int");
				sqlToJavaTypes.put("DOUBLE", "double");
				sqlToJavaTypes.put("BIGINT", "long");
				sqlToJavaTypes.put("FLOAT", "double");
				sqlToJavaTypes.put("DECIMAL", "decimal");
				// NUMERIC maps to double while DECIMAL maps to decimal.
				sqlToJavaTypes.put("NUMERIC", "double");
				sqlToJavaTypes.put("DATE", "datetime");
				sqlToJavaTypes.put("TIME", "datetime");
				sqlToJavaTypes.put("TIMESTAMP", "datetime");
				sqlToJavaTypes.put("DATETIME", "datetime");
				sqlToJavaTypes.put("VARCHAR", "string");
				sqlToJavaTypes.put("TEXT", "string");
				sqlToJavaTypes.put("NVARCHAR", "string");
				sqlToJavaTypes.put("LONGTEXT", "string");
				sqlToJavaTypes.put("CHAR", "string");
				sqlToJavaTypes.put("UUID", "string");
				sqlToJavaTypes.put("BINARY", "binary");
				sqlToJavaTypes.put("VARBINARY", "varbinary");
			}
		}

		return sqlToJavaTypes;
	}

	private static String toJavaType(String typeName) throws Exception
	{
		// Upper-casing lets varchar match VARCHAR. A name not in the table, such as JSON, throws,
		// and a null sqlType fails here.
		typeName = typeName.toUpperCase();

		if (getTypeMap().containsKey(typeName))
		{
			return (String) getTypeMap().get(typeName);
		}

		throw ErrorFactory.build("The value [{0}] is not valid as a data type.", typeName);
	}

	@Override
	public Object clone()
	{
		// Every field is a String or a boolean, so the copy shares no mutable state.
		ColumnDataType result = new ColumnDataType();
		result.columnName = columnName;
		result.tableName = tableName;
		result.defaultValue = defaultValue;
		result.sqlType = sqlType;
		result.comment = comment;
		result.nullable = nullable;
		result.primaryKey = primaryKey;
		result.autoIncrement = autoIncrement;
		result.length = length;
		result.precision = precision;
		result.scale = scale;
		return result;
	}
}
