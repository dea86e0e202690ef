/*
 * Adapts the generic SQL dialect to Databricks. It lists the column types used when mapping and
 * creating tables, rewrites CREATE TABLE and ALTER TABLE ADD statements, and adjusts transfer
 * settings. initialize first decides, from the HTTP path or the server version, whether
 * TIMESTAMP_NTZ is offered, and only then builds dataTypes from getTypes. The server version comes
 * from SELECT VERSION() and is cached in serverVersion by getServerVersion. transfer works on a
 * copy of the caller's TransferConfig: it removes two alteration options and switches to
 * row-by-row inserts when LOB columns are present.
 */
package LorraRex;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class DatabricksSqlDialect extends SqlDialect {
	/**
	 * Set by initialize and read by getTypes to decide whether a TIMESTAMP_NTZ entry is added.
	 */
	private boolean ntzSupported = false;

	public DatabricksSqlDialect(ConnectionContext conn) {
		super(conn);
	}
	
	/**
	 * Initializes dialect properties.
	 * @param check - forwarded to the base dialect
	 * @throws Exception 
	 */
	@Override
	protected void initialize(boolean check) throws Exception{
		super.initialize(check);
		
		// Must come before getTypes below, because getTypes reads ntzSupported. Swapping the two
		// lines would build the type list while the flag is still false.
		ntzSupported = isModernServer();
		
		dataTypes = getTypes();
	}
	
	/**
	 * Creates the SQL builders and related objects according to dialect's specific behavior.
	 * @return query builders factory
	 */
	@Override
	public BuilderFactory createBuilderFactory() {
		builderFactory = super.createBuilderFactory();
		// The same factory object is both stored in the field and returned, so callers of either
		// one see customSyntax set.
		builderFactory.customSyntax = true;
		
		return builderFactory;
	}
	
	/**
	 * Translate FSQL statement into Databricks specific SQL.
	 * @param fsql - FSQL statement
	 * @return corresponding SQL statement
	 * @throws Exception 
	 */
	@Override
	public String translate(SqlStatement fsql) throws Exception {
		if (fsql instanceof CreateTableStatement) {
			CreateTableStatement ctStmt = (CreateTableStatement)fsql;
			
			String tableType = ctStmt.getTableType();
			
			// Clear the TEMP/TEMPORARY specifier so that a regular table is created.
			if(StringUtil.equalsIgnoreCase(tableType, "TEMP") || StringUtil.equalsIgnoreCase(tableType, "TEMPORARY")) {
				ctStmt.setTableType("");
			}
			
			// The listener is notified after the table type has been cleared, so it sees the
			// statement as a regular CREATE TABLE.
			StatementInfo info = new StatementInfo (fsql);
			if (statementListener != null) {
				statementListener.onStatement(info);
			}
	
			
			// This path builds the SQL itself with a CreateTableBuilder instead of calling
			// super.translate.
			CreateTableBuilder ctBuilder = new CreateTableBuilder(sqlContext);
			ctBuilder.setTable(fsql.getTable());
			SqlBuilder builder = SqlBuilder.forBuilder(ctBuilder);
			builder.setContext(sqlContext);
	
			String sourceSQL = builder.build(fsql);
			
			return sourceSQL;
		} else if (fsql instanceof AlterTableStatement) {
			AlterTableStatement alterStmt = (AlterTableStatement)fsql;
			
               
			// Only ADD_COLUMN alterations are rewritten. Other alterations and other statement
			// types go to super.translate at the end.
			if(alterStmt.getAlteration().getType() == AlterationType.ADD_COLUMN) {
				String source = super.translate(alterStmt);
				
				String sourceUpper = source.toUpperCase();
                // The search runs on an uppercased copy so that add in any letter case is found,
                // while the cut is made on the original text so identifier case is kept. For ALTER
                // TABLE t ADD c INT, pos is the space before ADD and pos + 5 lies just after ADD
                // and its space, giving ALTER TABLE t ADD COLUMN (c INT).
                int pos = sourceUpper.indexOf(" ADD ");
                // If " ADD " is not found, pos is -1, and the statement is translated again by
                // super.translate below without the rewrite.
                if(pos > 0) {
                    String firstPart = source.substring(0, pos + 5);
                    String secondPart = source.substring(pos + 5);
                
                    source = firstPart + "COLUMN (" + secondPart + ")";

                    return source;
                }
			}
		}
		
		return super.translate(fsql);
	}
	
	private boolean isModernServer() throws Exception {
		// The property may be absent; isNullOrEmpty handles that before contains is called.
		String httpPath = (String)getProperties().get("httppath");
		
		// If it uses SQL warehouse/endpoint all version supports NTZ type
		if(!StringUtil.isNullOrEmpty(httpPath) && (httpPath.contains("endpoints") || httpPath.contains("warehouses"))) return true;
		
		ServerVersion version = getServerVersion();
		if(version != null) {
			// Version 3.4 or later qualifies: 3.3 gives false, while 3.4 and 4.0 give true. A null
			// version, which queryServerVersion returns on failure, gives false.
			if(version.major > 3 || (version.major == 3 && version.minor >= 4)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True when the URL contains databricks or the driver class name; a null or empty URL gives
	 * false.
	 */
	public static boolean isDatabricksUrl(String url) {
		return !StringUtil.isNullOrEmpty(url) && (StringUtil.contains(url, "databricks", true) || StringUtil.contains(url, "cdata.jdbc.databricks.DatabricksDriver", true));
	}
	
	/**
	 * Builds a new list on every call, one DataTypeInfo per type in a fixed order. The
	 * TIMESTAMP_NTZ entry appears only when ntzSupported is true, so the result depends on
	 * initialize having set the flag.
	 */
	@Override
	protected Vector getTypes() throws SQLException {
		Vector types = new Vector();			
		DataTypeInfo type = new DataTypeInfo();			

		type.typeName = "VARCHAR";
		type.dataType = Types.VARCHAR;
		type.precision = Integer.MAX_VALUE;
		type.createFormat = "VARCHAR";
		type.createParams = "length";
		type.genericTypeName = "VARCHAR";
		type.fixedSize = false;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);
		
		type = new DataTypeInfo();			
		// STRING is reported with dataType CHAR but sqlDataType VARCHAR, so the two fields differ
		// for this type.
		type.typeName = "STRING";
		type.sqlDataType = Types.VARCHAR;
		type.dataType = Types.CHAR;
		type.precision = Integer.MAX_VALUE;
		type.createFormat = "CHAR";
		type.createParams = "length";
		type.genericTypeName = "CHAR";
		type.fixedSize = false;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);

		type = new DataTypeInfo();			
		type.typeName = "BIT";
		type.dataType = Types.BOOLEAN;
		type.precision = 1;
		type.createFormat = "BIT";
		type.createParams = null;
		type.genericTypeName = "BIT";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);		

		type = new DataTypeInfo();			
		type.typeName = "BINARY";
		type.dataType = Types.BINARY;
		type.precision = Integer.MAX_VALUE;
		type.createFormat = "BINARY";
		type.createParams = null;
		type.genericTypeName = "BINARY";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);
		
		type = new DataTypeInfo();			
		// A second BINARY entry with the same type name and create format. Only its dataType
		// VARBINARY and its generic name set it apart from the entry before it.
		type.typeName = "BINARY";
		type.dataType = Types.VARBINARY;
		type.precision = Integer.MAX_VALUE;
		type.createFormat = "BINARY";
		type.createParams = null;
		type.genericTypeName = "VARBINARY";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);

		type = new DataTypeInfo();			
		type.typeName = "BIGINT";
		type.dataType = Types.BIGINT;
		type.precision = 19;
		type.createFormat = "BIGINT";
		type.createParams = null;
		type.genericTypeName = "BIGINT";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);

		type = new DataTypeInfo();			
		type.typeName = "INTEGER";
		type.dataType = Types.INTEGER;
		type.precision = 10;
		type.createFormat = "INTEGER";
		type.createParams = null;
		type.genericTypeName = "INTEGER";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);

		type = new DataTypeInfo();			
		type.typeName = "SMALLINT";
		type.dataType = Types.SMALLINT;
		type.precision = 5;
		type.createFormat = "SMALLINT";
		type.createParams = null;
		type.genericTypeName = "SMALLINT";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);

		type = new DataTypeInfo();			
		type.typeName = "FLOAT";
		type.dataType = Types.FLOAT;
		type.precision = 24;
		type.createFormat = "FLOAT";
		type.createParams = null;
		type.genericTypeName = "FLOAT";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);

		type = new DataTypeInfo();			
		type.typeName = "DOUBLE";
		type.dataType = Types.DOUBLE;
		type.precision = 53;
		type.createFormat = "DOUBLE";
		type.createParams = null;
		type.genericTypeName = "DOUBLE";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);

		type = new DataTypeInfo();			
		type.typeName = "DECIMAL";
		type.dataType = Types.DECIMAL;
		type.precision = 38;
		// The placeholders {0} and {1} line up with the two names in createParams, precision then
		// scale, and 38 and 0 are the defaults.
		type.createFormat = "DECIMAL({0},{1})";
		type.createParams = "precision, scale";
		type.genericTypeName = "DECIMAL";
		type.fixedSize = true;
		type.mappable = false;
		type.maxPrecision = "38";
		type.maxScale = "0";
		type.defaultPrecision = "38";
		type.defaultScale = "0";
		
		types.add(type);

		type = new DataTypeInfo();			
		type.typeName = "DATE";
		type.dataType = Types.DATE;
		type.precision = 3;
		type.createFormat = "DATE";
		type.createParams = null;
		type.genericTypeName = "DATE";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);
		
		type = new DataTypeInfo();			
		type.typeName = "TIME";
		type.dataType = Types.TIME;
		type.precision = 5;
		type.createFormat = "TIME";
		type.createParams = null;
		type.genericTypeName = "TIME";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);
		
		type = new DataTypeInfo();			
		type.typeName = "TIMESTAMP";
		// dataType here is a non-standard value rather than Types.TIMESTAMP. sqlDataType keeps
		// Types.TIMESTAMP and the generic name is TIMESTAMP_TZ.
		type.dataType = 132184;
		type.sqlDataType = Types.TIMESTAMP;
		type.precision = 8;
		type.createFormat = "TIMESTAMP";
		type.createParams = null;
		type.genericTypeName = "TIMESTAMP_TZ";
		type.fixedSize = true;
		type.mappable = true;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);
		
		// When supported, TIMESTAMP_NTZ takes Types.TIMESTAMP and the plain TIMESTAMP generic
		// name, so the entry above remains the TIMESTAMP_TZ one.
		if(ntzSupported) {
			type = new DataTypeInfo();			
			type.typeName = "TIMESTAMP_NTZ";
			type.dataType = Types.TIMESTAMP;
			type.sqlDataType = Types.TIMESTAMP;
			type.precision = 8;
			type.createFormat = "TIMESTAMP_NTZ";
			type.createParams = null;
			type.genericTypeName = "TIMESTAMP";
			type.fixedSize = true;
			type.mappable = true;
			type.maxPrecision = null;
			type.maxScale = null;
		
			types.add(type);
		}

		type = new DataTypeInfo();			
		type.typeName = "UUID";
		type.dataType = 66647;
		type.precision = 16;
		type.createFormat = "UUID";
		type.createParams = null;
		type.genericTypeName = "UUID";
		type.fixedSize = false;
		type.mappable = false;
		type.maxPrecision = null;
		type.maxScale = null;
		
		types.add(type);

		return types;
	}
	
	@Override
	public ServerVersion getServerVersion() throws Exception {
		// A failed lookup leaves serverVersion null, so the query is tried again on the next call.
		if(serverVersion == null) {
			serverVersion = queryServerVersion();
		}
		
		return serverVersion;
	}

	private ServerVersion queryServerVersion() throws ProcessingException {
		ConnectionContext cnctx = null;		
		SelectStatement result = null;
		
		try {
			// The request is for a single statement, and only the first row of its result is read.
			QueryRequest sourceStmt = new QueryRequest(StatementInfo.parse("SELECT VERSION();"), 1);				
			cnctx = openConnection(sourceStmt);
			
			result = execute(cnctx, null, 0);
			if(result.next()) {
				String version = (String)result.getValue(0);
				log(5, "Current server version: {0}", new Object[] {version});
				
				// The first five characters are split on dots. For 3.4.1 the parts are 3, 4 and 1,
				// giving major 3 and minor 4, and parts that do not parse become 0. A version
				// shorter than five characters makes substring throw; the catch turns that into a
				// logged warning and a null result.
				String[] verParts = StringUtil.split(version.substring(0, 5), ".");
				int major = StringUtil.toInt(verParts[0], 0);
				int minor = StringUtil.toInt(verParts[1], 0);
				
				return new ServerVersion(major, minor);
			}
		} catch (Exception e) {
			log(2, "Getting Databricks version is failed. error: {0}", new Object[] {StringUtil.describe(e)});
		} finally {
			// The result and the connection are closed in finally on every path. Exceptions while
			// closing are swallowed so they never propagate from this method.
			if(result != null){
				try {result.close(); } catch(Exception e){}
			}
			if(cnctx != null) {
				try{cnctx.close();}catch(Exception e){}
			}
		}
		// Reached when the query throws or returns no row.
		return null;
	}
	

	@Override
	public TransferResult transfer(SelectStatement fsql, TableName dstTable, TransferConfig config) throws Exception {			
		// The copy is taken first so that the option and insert-mode changes below never reach the
		// caller's config.
		TransferConfig effectiveConfig = config.copy();
		// For transfers with operation 1, options 32 and 16 are cleared on the copy. 32 is the
		// 0x20 bit and 16 the 0x10 bit, so each mask removes only the option just tested, and a
		// warning is logged for each.
		if(effectiveConfig.hasOperation(1)) {
			if(effectiveConfig.hasOption(32)) {
				effectiveConfig.options &= ~0x20;
				
				logWithCode(2, Messages.disabledFeature.format(getProductName()), "The column data type alteration is disabled.", new Object[0]);
			}
			
			if(effectiveConfig.hasOption(16)) {
				effectiveConfig.options &= ~0x10;
				
				logWithCode(2, Messages.disabledFeature.format(getProductName()), "The column size alteration is disabled.", new Object[0]);
			}
		}
		
		// Switch from batch insert to single-pass insert when LOB columns are present
		if(config.insertMode == 0 && config.lobColumns != null && config.lobColumns.length > 0) {
			// The copy is changed, so super.transfer sends rows one at a time and the caller's
			// config keeps its mode.
			effectiveConfig.insertMode = 1;
		}
		
		// super.transfer runs with the adjusted options and insert mode held in effectiveConfig.
		return super.transfer(fsql, dstTable, effectiveConfig);
	}
}
