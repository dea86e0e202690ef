package LorraRex;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Fixed type list plus UUID, which is added only if the driver's metadata reports it.
 */
public class SqlTypeCatalog extends BaseCatalog {

	public SqlTypeCatalog(ConnectionHandle connection) {
		super(connection);
	}

	@Override
	protected Vector getTypes() throws SQLException {
		Vector v = new Vector();
		SqlTypeInfo i = null;
		i = new SqlTypeInfo();
		i.typeName = "VARCHAR";
		i.dataType = Types.VARCHAR;
		// VARCHAR and CHAR are marked non-nullable while the other fixed types are nullable;
		// callers read these flags as they stand.
		i.precision = 131072;
		i.createParams = "VARCHAR({0})";
		i.createParamNames = "length";
		i.localTypeName = "VARCHAR";
		i.nullable = false;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "CHAR";
		i.dataType = Types.CHAR;
		i.precision = 255;
		i.createParams = "CHAR({0})";
		i.createParamNames = "length";
		i.localTypeName = "CHAR";
		i.nullable = false;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "BIT";
		i.dataType = Types.BOOLEAN;
		i.precision = 1;
		i.createParams = "BIT";
		i.createParamNames = null;
		i.localTypeName = "BIT";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "BIGINT";
		i.dataType = Types.BIGINT;
		i.precision = 19;
		i.createParams = "BIGINT";
		i.createParamNames = null;
		i.localTypeName = "BIGINT";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "INTEGER";
		i.dataType = Types.INTEGER;
		i.precision = 10;
		i.createParams = "INTEGER";
		i.createParamNames = null;
		i.localTypeName = "INTEGER";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "SMALLINT";
		i.dataType = Types.SMALLINT;
		i.precision = 5;
		i.createParams = "SMALLINT";
		i.createParamNames = null;
		i.localTypeName = "SMALLINT";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "FLOAT";
		i.dataType = Types.FLOAT;
		i.precision = 24;
		i.createParams = "FLOAT";
		i.createParamNames = null;
		i.localTypeName = "FLOAT";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "DOUBLE";
		i.dataType = Types.DOUBLE;
		i.precision = 53;
		i.createParams = "DOUBLE";
		i.createParamNames = null;
		i.localTypeName = "DOUBLE";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "DECIMAL";
		i.dataType = Types.DECIMAL;
		i.precision = 18;
		i.createParams = "DECIMAL({0},{1})";
		i.createParamNames = "precision, scale";
		i.localTypeName = "DECIMAL";
		i.nullable = true;
		i.caseSensitive = false;
		// minScale is "18" and maxScale is "0", so minScale is greater than maxScale here.
		i.minScale = "18";
		i.maxScale = "0";
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "DATE";
		i.dataType = Types.DATE;
		i.precision = 3;
		i.createParams = "DATE";
		i.createParamNames = null;
		i.localTypeName = "DATE";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "TIME";
		i.dataType = Types.TIME;
		i.precision = 5;
		i.createParams = "TIME";
		i.createParamNames = null;
		i.localTypeName = "TIME";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		i = new SqlTypeInfo();
		i.typeName = "TIMESTAMP";
		// TIMESTAMP reports a custom dataType. The standard java.sql.Types code goes in
		// secondaryType.
		i.dataType =  132184;
		i.secondaryType = Types.TIMESTAMP;
		i.precision = 8;
		i.createParams = "TIMESTAMP";
		i.createParamNames = null;
		i.localTypeName = "TIMESTAMP_TZ";
		i.nullable = true;
		i.caseSensitive = true;
		i.minScale = null;
		i.maxScale = null;
		v.add(i);
		ResultSet rs = null;
		try {
			// If metadata cannot be read, the fixed list is returned without UUID and no error is
			// raised.
			rs = connection.getMetaData().getTypeInfo();
		} catch (Exception e) {
			return v;
		}
		List typeNames = new ArrayList();
		if (rs != null) {
			while (rs.next()) {
				// Names are upper-cased, so the UUID check below ignores case. A row with a null
				// TYPE_NAME would throw here.
				typeNames.add(rs.getString("TYPE_NAME").toUpperCase());
			}
		}
		if (typeNames.contains("UUID")) {
			i = new SqlTypeInfo();
			i.typeName = "UUID";
			i.dataType = 66647;
			i.precision = 16;
			i.createParams = "UUID";
			i.createParamNames = null;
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
	 * Accepts either the short name or the full driver class name, ignoring case. Empty input
	 * returns false.
	 */
	public static boolean isSalesforce(String driverType) {
		return !StringUtil.isNullOrEmpty(driverType) && (StringUtil.sameText(driverType, "salesforce") || StringUtil.sameText(driverType, "cdata.jdbc.salesforce.SalesforceDriver"));
	}

}
