/*
 * Lists the SQL data types this dialect offers. Each call builds a fresh vector of fixed
 * DataTypeInfo entries, giving the name, java.sql.Types code, precision, create template and
 * nullability of each. It then asks the connection's metadata for its type names and adds a UUID
 * entry only when the driver reports one. isSalesforce is a separate static test on a driver type
 * string.
 */
package LorraRex;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SqlTypeCatalog extends SqlDialect {

	public SqlTypeCatalog(ConnectionContext connection) {
		super(connection);
	}

	@Override
	protected Vector getTypes() throws SQLException {
		Vector v = new Vector();
		DataTypeInfo i = null;
		i = new DataTypeInfo();
		i.typeName = "VARCHAR";
		i.dataType = Types.VARCHAR;
		i.precision = 131072;
		// {0} is the slot named by createParams, so a length of 50 would render "VARCHAR(50)".
		i.createFormat = "VARCHAR({0})";
		i.createParams = "length";
		i.localTypeName = "VARCHAR";
		i.nullable = false;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "CHAR";
		i.dataType = Types.CHAR;
		i.precision = 255;
		i.createFormat = "CHAR({0})";
		i.createParams = "length";
		i.localTypeName = "CHAR";
		i.nullable = false;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "BIT";
		i.dataType = Types.BOOLEAN;
		i.precision = 1;
		i.createFormat = "BIT";
		i.createParams = null;
		i.localTypeName = "BIT";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "BIGINT";
		i.dataType = Types.BIGINT;
		i.precision = 19;
		i.createFormat = "BIGINT";
		i.createParams = null;
		i.localTypeName = "BIGINT";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "INTEGER";
		i.dataType = Types.INTEGER;
		i.precision = 10;
		i.createFormat = "INTEGER";
		i.createParams = null;
		i.localTypeName = "INTEGER";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "SMALLINT";
		i.dataType = Types.SMALLINT;
		i.precision = 5;
		i.createFormat = "SMALLINT";
		i.createParams = null;
		i.localTypeName = "SMALLINT";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "FLOAT";
		i.dataType = Types.FLOAT;
		i.precision = 24;
		i.createFormat = "FLOAT";
		i.createParams = null;
		i.localTypeName = "FLOAT";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "DOUBLE";
		i.dataType = Types.DOUBLE;
		i.precision = 53;
		i.createFormat = "DOUBLE";
		i.createParams = null;
		i.localTypeName = "DOUBLE";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "DECIMAL";
		i.dataType = Types.DECIMAL;
		i.precision = 18;
		// The two slots follow the order in createParams, so precision 10 and scale 2 would render
		// "DECIMAL(10,2)".
		i.createFormat = "DECIMAL({0},{1})";
		i.createParams = "precision, scale";
		i.localTypeName = "DECIMAL";
		i.nullable = true;
		i.caseSensitive = false;
		i.minScale = "18";
		i.maxScale = "0";
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "DATE";
		i.dataType = Types.DATE;
		i.precision = 3;
		i.createFormat = "DATE";
		i.createParams = null;
		i.localTypeName = "DATE";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "TIME";
		i.dataType = Types.TIME;
		i.precision = 5;
		i.createFormat = "TIME";
		i.createParams = null;
		i.localTypeName = "TIME";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new DataTypeInfo();
		i.typeName = "TIMESTAMP";
		// TIMESTAMP reports a custom dataType. The standard java.sql.Types code goes in
		// sqlDataType.
		i.dataType =  132184;
		// Consumers that need the standard code read sqlDataType rather than dataType for this
		// entry.
		i.sqlDataType = Types.TIMESTAMP;
		i.precision = 8;
		i.createFormat = "TIMESTAMP";
		i.createParams = null;
		// Unlike the other entries, the local name differs from typeName.
		i.localTypeName = "TIMESTAMP_TZ";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		// Any failure while reaching the metadata or asking for the type list returns the fixed
		// entries alone, without UUID.
		ResultSet rs = null;
		try {
			rs = connection.getMetaData().getTypeInfo();
		} catch (Exception e) {
			return v;
		}
		List typeNames = new ArrayList();
		// An SQLException thrown by rs.next() is not caught here. The finally block still closes
		// the result set before the exception propagates.
		if (rs != null) {
			try {
				while (rs.next()) {
					// Names are upper-cased so that a driver reporting "uuid" still matches the
					// check below.
					typeNames.add(rs.getString("TYPE_NAME").toUpperCase());
				}
			} finally {
				rs.close();
			}
		}
		// UUID is offered only when the connected driver lists it, and its entry is marked
		// non-nullable.
		if (typeNames.contains("UUID")) {
			i = new DataTypeInfo();
			i.typeName = "UUID";
			i.dataType = 66647;
			i.precision = 16;
			i.createFormat = "UUID";
			i.createParams = null;
			i.localTypeName = "UUID";
			i.nullable = false;
			i.caseSensitive = false;
			i.minScale = null;
			i.maxScale = null;
			v.add(i);
		}
		return v;
	}

	/**
	 * Accepts either the short name or the full driver class name, ignoring case. Null or empty
	 * input gives false.
	 */
	public static boolean isSalesforce(String driverType) {
		return !StringUtil.isNullOrEmpty(driverType) && (StringUtil.equalsIgnoreCase(driverType, "salesforce") || StringUtil.equalsIgnoreCase(driverType, "cdata.jdbc.salesforce.SalesforceDriver"));
	}

}
