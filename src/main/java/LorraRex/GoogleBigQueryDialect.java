/*
 * Supplies the Google BigQuery dialect on top of SqlDialect. After the base initialization it
 * swaps in a fresh options object with native-query and CREATE-LIKE support turned on. Transfers
 * run on a copy of the caller's config with case sensitivity off and a default fetch mode. Temp
 * tables are made by an optional drop, then a CREATE TABLE ... LIKE sent through NativeQuery. The
 * type list is hard-coded, and UUID is added only when the driver's type metadata reports it.
 */
package LorraRex;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GoogleBigQueryDialect extends SqlDialect {

    /**
     * Initializes a new <code>GoogleBigQueryDialect</code> object.
     *
     * @param connection
     */
    public GoogleBigQueryDialect(ConnectionContext connection) {
        super(connection);
    }

    @Override
    public String getProductName() {
        return "GoogleBigQuery";
    }

    @Override
    protected void initialize(boolean bReconnection) throws Exception {
        // The base initialization comes first; configureFlags then replaces options outright, so
        // anything options held before is discarded. bReconnection goes only to the base, so the
        // flags are rebuilt on every reconnection too.
        super.initialize(bReconnection);
        configureFlags();
    }

    /**
     * Check the dialect type by jdbc url.
     * @param JDBCUrl
     * @return
     */
    public static boolean isGoogleBigQueryUrl(String JDBCUrl) {
        // A null or empty URL returns false before either prefix test runs; matching either of the
        // two prefixes is enough.
        return !StringUtil.isNullOrEmpty(JDBCUrl) && (
                StringUtil.startsWith(JDBCUrl, "googlebigquery", true) ||
                StringUtil.startsWith(JDBCUrl, "cdata.jdbc.googlebigquery.GoogleBigQueryDriver", true));
    }

    /**
     * To config specific flags for this dialect.
     */
    private void configureFlags() {
        options = createOptions();
        options.nativeQuerySupported = true;
        options.createLikeSupported = true;
    }

    @Override
    public WordList getReservedWords() {
        // The array and the WordList are built fresh on each call, so a caller that edits the
        // returned list does not affect later calls.
        String[] googleBigQueryReservedWords = {
            "_PARTITION", "_TABLE_", "_ROW_TIMESTAMP", "__ROOT__", "_COLIDENTIFIER"
        };

        WordList reservedWords = new WordList();
        reservedWords.addAll(googleBigQueryReservedWords);

        return reservedWords;
    }

    /**
     * Fetches rows using a copy of the given configuration.
     *
     * @param sql
     * @param originalTable
     * @param job
     * @return
     * @throws Exception
     */
    @Override
    public TransferResult transfer(SelectStatement sql, TableName originalTable, TransferConfig job) throws Exception {
        // The two overrides below go on the copy, so the caller's TransferConfig keeps its own
        // caseSensitive and fetchMode values.
        TransferConfig jobCopy = job.copy();
        jobCopy.caseSensitive = false;
        // Only the value 0 is replaced: fetchMode 0 becomes 2, while an explicit 1 or 2 passes
        // through unchanged.
        if (jobCopy.fetchMode == 0) {
            jobCopy.fetchMode = 2;
        }
        return super.transfer(sql, originalTable, jobCopy);
    }

    /**
     * Create an temporary table from the input original table.
     *
     * @param originalTableName
     * @param tempTableName
     * @param dropOrignalTemp
     * @param trx
     */
    @Override
    public TableName createTempTable(TableName originalTableName, TableName tempTableName, boolean dropOrignalTemp, TransferConfig trx) throws Exception {
        // The catalog, schema and name are all taken from tempTableName and normalized one by one;
        // nothing comes from the original table.
        String tableName = normalizeIdentifier(tempTableName.getName());
        TableName destTable = TableName.builder(normalizeIdentifier(tempTableName.getCatalog()), normalizeIdentifier(tempTableName.getSchema()), tableName).build();
        String destTableStr = getQualifiedName(destTable);

        // A failed drop is logged at level 2 and swallowed, so creation still goes ahead and may
        // then fail if the table still exists.
        if (dropOrignalTemp) {
            String dropTableName = StringUtil.format("DROP TABLE IF EXISTS {0}", destTableStr);
            SqlStatement dropTableQuery = new SqlStatement(dropTableName, null, OperationType.UNKNOWN);
            try {
                execute(new QueryRequest(dropTableQuery, 1), null, 0);
            } catch (Exception e) {
                log(2, "Unable to drop the temp table[{0}], error: {1}",
                        new Object[]{destTableStr, StringUtil.describe(e)});
            }
        }

        // The check runs after the optional drop, so with dropOrignalTemp set the drop is sent
        // even when this then throws for a missing original name.
        if (originalTableName == null || StringUtil.isNullOrEmpty(originalTableName.getName()) ||
                destTable == null || StringUtil.isNullOrEmpty(destTable.getName())) {
            throw new Exception("Lack of the original table name or temp table name.");
        }

        // The CREATE TABLE ... LIKE text is passed as a string argument to NativeQuery and run
        // through a SELECT. Both names come from getQualifiedName, and the normalized destTable is
        // returned rather than the input name.
        String sql = "SELECT * FROM NativeQuery('CREATE TABLE " + destTableStr + " LIKE " + getQualifiedName(originalTableName) + "')";
        SqlStatement query = new SqlStatement(sql, null, OperationType.CREATE);
        QueryRequest rs = new QueryRequest(query, 1);
        ResultHandler op = new ResultHandler(0);
        // Unlike the drop above, a failure here is not caught and reaches the caller.
        execute(rs, op, 0);
        return destTable;
    }

    /**
     * Override the parent method
     * @return
     * @throws SQLException
     */
    @Override
    protected Vector getTypes() throws SQLException {
        // The fifteen fixed entries go in this order and are always returned, whether or not the
        // driver's type metadata can be read.
        Vector cols = new Vector();

        DataTypeInfo col = new DataTypeInfo();
        col.typeName = "VARCHAR";
        col.dataType = Types.VARCHAR;
        // 2147483647 is Integer.MAX_VALUE, so the length-based types declare no practical upper
        // bound; createFormat puts the length into {0}, e.g. VARCHAR(255).
        col.precision = 2147483647;
        col.createFormat = "VARCHAR({0})";
        col.createParams = "length";
        col.genericTypeName = "VARCHAR";
        col.fixedSize = false;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "CHAR";
        col.dataType = Types.CHAR;
        col.precision = 2147483647;
        col.createFormat = "CHAR({0})";
        col.createParams = "length";
        col.genericTypeName = "CHAR";
        col.fixedSize = false;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "BIT";
        // BIT is reported under the JDBC BOOLEAN code with precision 1.
        col.dataType = Types.BOOLEAN;
        col.precision = 1;
        col.createFormat = "BIT";
        col.createParams = null;
        col.genericTypeName = "BIT";
        col.fixedSize = true;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "BINARY";
        col.dataType = Types.BINARY;
        col.precision = 2147483647;
        col.createFormat = "BINARY({0})";
        col.createParams = "length";
        col.genericTypeName = "BINARY";
        col.fixedSize = false;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "VARBINARY";
        col.dataType = Types.VARBINARY;
        col.precision = 2147483647;
        col.createFormat = "VARBINARY({0})";
        col.createParams = "length";
        col.genericTypeName = "VARBINARY";
        col.fixedSize = false;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "BIGINT";
        col.dataType = Types.BIGINT;
        col.precision = 19;
        col.createFormat = "BIGINT";
        col.createParams = null;
        col.genericTypeName = "BIGINT";
        col.fixedSize = true;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "INTEGER";
        col.dataType = Types.INTEGER;
        col.precision = 10;
        col.createFormat = "INTEGER";
        col.createParams = null;
        col.genericTypeName = "INTEGER";
        col.fixedSize = true;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "SMALLINT";
        col.dataType = Types.SMALLINT;
        col.precision = 5;
        col.createFormat = "SMALLINT";
        col.createParams = null;
        col.genericTypeName = "SMALLINT";
        col.fixedSize = true;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "FLOAT";
        col.dataType = Types.FLOAT;
        col.precision = 24;
        col.createFormat = "FLOAT";
        col.createParams = null;
        col.genericTypeName = "FLOAT";
        col.fixedSize = true;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "DOUBLE";
        col.dataType = Types.DOUBLE;
        col.precision = 53;
        col.createFormat = "DOUBLE";
        col.createParams = null;
        col.genericTypeName = "DOUBLE";
        col.fixedSize = true;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "DECIMAL";
        col.dataType = Types.DECIMAL;
        col.precision = 38;
        col.createFormat = "DECIMAL({0},{1})";
        // Here createFormat takes two arguments, {0} precision and {1} scale, e.g. DECIMAL(20,4).
        // That must fit precision 0 to 38 and scale 0 to 9, given as strings below.
        col.createParams = "precision, scale";
        col.genericTypeName = "DECIMAL";
        col.fixedSize = true;
        col.mappable = true;
        col.maxPrecision = "38";
        col.minPrecision = "0";
        col.maxScale = "9";
        col.minScale = "0";

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "DATE";
        col.dataType = Types.DATE;
        col.precision = 3;
        col.createFormat = "DATE";
        col.createParams = null;
        col.genericTypeName = "DATE";
        col.fixedSize = true;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "TIME";
        col.dataType = Types.TIME;
        col.precision = 5;
        col.createFormat = "TIME";
        col.createParams = null;
        col.genericTypeName = "TIME";
        col.fixedSize = true;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        col.typeName = "TIMESTAMP";
        // TIMESTAMP carries a dataType outside java.sql.Types, while its sqlDataType 93 equals
        // Types.TIMESTAMP. Its generic name is TIMESTAMP_TZ.
        col.dataType = 132184;
        col.sqlDataType = 93;
        col.precision = 8;
        col.createFormat = "TIMESTAMP";
        col.createParams = null;
        col.genericTypeName = "TIMESTAMP_TZ";
        col.fixedSize = true;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        col = new DataTypeInfo();
        // DATETIME, not TIMESTAMP, takes the standard Types.TIMESTAMP code and the plain TIMESTAMP
        // generic name.
        col.typeName = "DATETIME";
        col.dataType = Types.TIMESTAMP;
        col.precision = 8;
        col.createFormat = "DATETIME";
        col.createParams = null;
        col.genericTypeName = "TIMESTAMP";
        col.fixedSize = true;
        col.mappable = true;
        col.maxScale = null;
        col.minScale = null;

        cols.add(col);

        // check if getTypeInfo supported.
        ResultSet rsTypes = null;
        // If getTypeInfo throws, the fifteen fixed entries are returned at once and UUID is never
        // considered.
        try {
            rsTypes = connection.getMetaData().getTypeInfo();
        } catch (Exception ex) {
            return cols;
        }

        List<String> fetchedTypes = new ArrayList<String>();
        // A null result set leaves fetchedTypes empty, which also leaves out UUID.
        if (rsTypes != null){
            try {
                while (rsTypes.next()){
                    // Names are upper-cased so the contains check below matches "uuid" in any
                    // case.
                    fetchedTypes.add(rsTypes.getString("TYPE_NAME").toUpperCase());
                }
            } finally {
                // The result set is closed even when next or getString throws; such an
                // SQLException then propagates instead of falling back to the fixed list.
                rsTypes.close();
            }
        }

        if (fetchedTypes.contains("UUID")){
            col = new DataTypeInfo();
            col.typeName = "UUID";
            // UUID also uses a code outside java.sql.Types. It is marked not mappable and not
            // fixed-size, and it is the only entry that depends on the driver.
            col.dataType = 66647;
            col.precision = 16;
            col.createFormat = "UUID";
            col.createParams = null;
            col.genericTypeName = "UUID";
            col.fixedSize = false;
            col.mappable = false;
            col.maxScale = null;
            col.minScale = null;

            cols.add(col);
        }

        return cols;
    }
}
