/*
 * Moves rows from a select statement into a target table through a temporary table. transferRows
 * names and prepares that table, creates it from the source's or the target's column metadata,
 * fills it through executeTransfer, merges it into the target only when rows went in, and drops it
 * in a finally block. Each create, insert, merge and drop runs between TableHelper's step calls,
 * with auto-commit saved before and restored after. When createBulkCopy returns an object,
 * addBatch buffers rows in memory and flushPending hands them to it in place of the prepared
 * statement.
 */
package LorraRex;

import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * Provides a default implementation of a bulk transfer procedure which uses a temporary table.
 * <p>
 * Subclasses may override:
 * <ul>
 * <li>isMergeEnabled()</li>
 * <li>mergeTables()</li>
 * </ul>
 */
class TempTableTransfer extends BaseTransfer {
    /**
     * Rows waiting for the bulk copy, each a Vector of one row's values; created on the first
     * addBatch and emptied by flushPending.
     */
    private Vector<Vector> pendingRows;

    public TempTableTransfer(TransferSource source, TransferOptions options, int recordBufferMode) {
        super(source, options, recordBufferMode);
    }

    /**
     * Returns a non-null result whose rowCount comes from executeTransfer's insert into the
     * temporary table; the merge does not change it. Any exception from naming, creating,
     * inserting or merging is logged and rethrown after the temporary table is dropped and the
     * statement closed.
     */
    @Override
    public TransferResult transferRows(SelectStatement selectStatement, TableName targetTableName, ColumnMeta[] targetColumns,
                                       Integer[] columnsIndexes, TransferConfig config) throws Exception {
        // Stays null until executeTransfer returns; while it is null the merge is skipped and an
        // empty TransferResult is returned.
        TransferResult result = null;
        PreparedStatement statement = null;
        // Non-null from the moment the name is built, so the finally block attempts a drop after
        // any later failure, even if the table was never created.
        TableName tempTableName = null;

        try {
            if (logger != null) {
                logger.log(5,
                        Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                        "Begin to transfer rows into the table {0}.",
                        targetTableName.toQualifiedString('[', ']'));
            }

            // Naming, creation, insert and merge all hold the connection's lock; the drop in the
            // finally block runs after the lock is released.
            synchronized (connection.getLock()) {
                // identifies the temp table suffix
                String suffix = config.tempSuffix;
                // A null or empty tempSuffix falls back to the built-in suffix.
                if (StringUtil.isNullOrEmpty(suffix))
                    suffix = "acme_d_temp";

                // Table name
                final String name;
                // The schema is folded into the name, so same-named tables in different schemas
                // get different temporary names; for schema sales, table orders and suffix tmp the
                // name is sales_orders_tmp, and without a schema it is orders_tmp.
                if (StringUtil.isNullOrEmpty(targetTableName.getSchema()))
                    name = targetTableName.getName() + "_" + suffix;
                else
                    name = targetTableName.getSchema() + "_" + targetTableName.getName() + "_" + suffix;

                // The temporary table keeps the target's catalog and schema.
                tempTableName = TableName.builder(targetTableName.getCatalog(), targetTableName.getSchema(), name).build();

                // From here on the name used is the one prepareTable returns, not the one just
                // built.
                tempTableName = connection.prepareTable(tempTableName, true);

                //
                // 1. create a temp table & insert data into the temp table
                //
                if (config.createFromSource) {
                    // Schema rules:
                    // 1. If temp table exists, drop and recreate
                    // 2. Create temp table based on the metadata from source table.

                    ColumnMeta[] tempColumns = TableHelper.readColumns(selectStatement.getColumns(), connection);
                    // Auto-commit mode is read before the step helpers run and put back in
                    // finally, whether the step succeeds or fails.
                    boolean autoCommit = connection.isAutoCommit();

                    try {
                        // The second argument is true in the create and drop steps, false in the
                        // insert steps, and isMergeEnabled's result around the merge.
                        TableHelper.startStep(connection, true, config.safeMode, this.logger);
                        // Replaces any existing table of that name with one built from the select
                        // statement's columns.
                        tempTableName = recreateTempTable(tempTableName, tempColumns, config);
                        TableHelper.endStep(connection, true, config.safeMode, this.logger);
                    } catch (Exception ex) {
                        // failStep sees the exception before it is rethrown, so the caller still
                        // gets the original error.
                        TableHelper.failStep(connection, true, config.safeMode, this.logger, ex);
                        throw ex;
                    } finally {
                        TableHelper.setAutoCommit(connection, autoCommit);
                    }

                    if (logger != null) {
                        logger.log(2,
                                Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                                "The temporary table {0} was created by source metadata. ",
                                tempTableName.toQualifiedString('[', ']'));
                    }

                    // Insert the rows into the temp table
                    statement = prepareStatement(tempTableName, tempColumns, buildIndexArray(tempColumns), config);

                    // The timeout fallback is set only on the object copy() returns, and only
                    // executeTransfer receives it; the other calls keep config. A negative timeout
                    // becomes batchSize times 500, so a batch size of 1000 gives 500000.
                    TransferConfig other = config.copy();
                    if (other.timeout < 0) {
                        // Set a large timeout value
                        other.timeout = other.batchSize * 500;
                    }

                    // Stored in the inherited field that addBatch and flushPending test; a null
                    // here keeps the prepared-statement path.
                    bulkCopy = connection.createBulkCopy(config.bulkMode, config.batchSize);
                    if (bulkCopy != null) {
                        bulkCopy.setTable(tempTableName);
                        bulkCopy.setColumns(tempColumns);

                        if (logger != null) {
                            logger.log(5,
                                    Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                                    "Use the BulkCopy mode to insert data to temporary table {0}",
                                    bulkCopy.getTable());
                        }
                    }

                    // Begin to insert rows
                    boolean autoCommit2 = connection.isAutoCommit();
                    try {
                        TableHelper.startStep(connection, false, config.safeMode, this.logger);
                        try {
                            // afterInsert runs in finally, so it runs even when the insert
                            // throws.
                            connection.beforeInsert(tempTableName, config);
                            // Source columns map to themselves here, through the identity index
                            // array.
                            result = executeTransfer(statement, selectStatement, tempColumns, buildIndexArray(tempColumns), other);
                        } finally {
                            connection.afterInsert(tempTableName, config);
                        }
                        TableHelper.endStep(connection, false, config.safeMode, this.logger);
                    } catch (Exception ex) {
                        TableHelper.failStep(connection, false, config.safeMode, this.logger, ex);
                        throw ex;
                    } finally {
                        TableHelper.setAutoCommit(connection, autoCommit2);
                    }
                } else {
                    // Create temp table based on the metadata from target table.

                    boolean autoCommit = connection.isAutoCommit();

                    try {
                        TableHelper.startStep(connection, true, config.safeMode, this.logger);
                        // Built from the target's definition; the returned name replaces
                        // tempTableName, so the insert, merge and drop use it.
                        tempTableName = connection.createTempTable(targetTableName, tempTableName, true, config);
                        TableHelper.endStep(connection, true, config.safeMode, this.logger);
                    } catch (Exception ex) {
                        TableHelper.failStep(connection, true, config.safeMode, this.logger, ex);
                        throw ex;
                    } finally {
                        TableHelper.setAutoCommit(connection, autoCommit);
                    }

                    if (logger != null) {
                        logger.log(2,
                                Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                                "The temporary table {0} was created by destination metadata. ",
                                tempTableName.toQualifiedString('[', ']'));
                    }

                    // Insert the rows into the temp table
                    statement = prepareStatement(tempTableName, targetColumns, columnsIndexes, config);

                    TransferConfig other = config.copy();
                    if (other.timeout < 0) {
                        // Set a large timeout value
                        other.timeout = other.batchSize * 500;
                    }

                    bulkCopy = connection.createBulkCopy(config.bulkMode, config.batchSize);
                    if (bulkCopy != null) {
                        bulkCopy.setTable(tempTableName);
                        // The bulk copy's columns come from targetColumns and columnsIndexes, the
                        // same pair given to prepareStatement.
                        bulkCopy.setColumns(TableHelper.selectColumns(targetColumns, columnsIndexes));

                        if (logger != null) {
                            logger.log(5,
                                    Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                                    "Use the BulkCopy mode to insert data to temporary table {0}",
                                    bulkCopy.getTable());
                        }
                    }

                    boolean autoCommit2 = connection.isAutoCommit();
                    try {
                        TableHelper.startStep(connection, false, config.safeMode, this.logger);
                        try {
                            connection.beforeInsert(tempTableName, config);
                            // Here columnsIndexes maps each inserted position to a target column;
                            // entries of -1 are left out of the insert, as buildInsertSql shows.
                            result = executeTransfer(statement, selectStatement, targetColumns, columnsIndexes, other);
                        } finally {
                            connection.afterInsert(tempTableName, config);
                        }
                        TableHelper.endStep(connection, false, config.safeMode, this.logger);
                    } catch (Exception ex) {
                        TableHelper.failStep(connection, false, config.safeMode, this.logger, ex);
                        throw ex;
                    } finally {
                        TableHelper.setAutoCommit(connection, autoCommit2);
                    }
                }

                // result is null here only if executeTransfer returned null, which is logged as 0
                // rows.
                if (logger != null) {
                    logger.log(5,
                            Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                            "{0} row(s) is inserted into the temporary table {1}",
                            result == null ? "0" : result.rowCount + "",
                            tempTableName.toQualifiedString('[', ']'));
                }

                //
                // 2. Merge the table
                //
                if (result != null && result.rowCount > 0) {
                    // An empty insert skips the merge, leaving the target untouched.
                    // isMergeEnabled's result only steers the step helpers; mergeTables runs
                    // either way.
                    boolean isMergeEnabled = isMergeEnabled(config);
                    boolean autoCommit = connection.isAutoCommit();

                    try {
                        TableHelper.startStep(connection, isMergeEnabled, config.safeMode, this.logger);

                        mergeTables(tempTableName, targetTableName, config);
                        TableHelper.endStep(connection, isMergeEnabled, config.safeMode, this.logger);
                    } catch (Exception ex) {
                        TableHelper.failStep(connection, isMergeEnabled, config.safeMode, this.logger, ex);
                        throw ex;
                    } finally {
                        TableHelper.setAutoCommit(connection, autoCommit);
                    }

                    if (logger != null) {
                        logger.log(5,
                                Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                                "Merge rows from table {0} to {1}",
                                tempTableName.toQualifiedString('[', ']'),
                                targetTableName.toQualifiedString('[', ']'));
                    }
                } else {
                    if (logger != null) {
                        logger.log(5,
                                Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                                "No changes found in source table. Skip merging rows.");
                    }
                }
            }

            // Logged after the lock is released; the count is the temporary-table insert count.
            if (logger != null) {
                logger.log(5,
                        Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                        "{0} row(s) is inserted/updated into the table {1}.",
                        result == null ? "0" : result.rowCount + "",
                        targetTableName.toQualifiedString('[', ']'));
            }
        } catch (Exception ex) {
            // Logged and rethrown unchanged; the finally block still drops the temporary table and
            // closes the statement before the exception leaves.
            if (logger != null) {
                logger.log(5,
                        Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                        () -> "Unable to transfer rows. " + StringUtil.describe(ex));
            }

            throw ex;
        } finally {
            //
            // Drop the temp table
            //
            if (tempTableName != null) {
                // Errors here are swallowed by the catch below, so a failed drop never replaces
                // the result or the exception already in flight.
                try {
                    boolean autoCommit = connection.isAutoCommit();

                    try {
                        TableHelper.startStep(connection, true, config.safeMode, this.logger);
                        TableHelper.dropTable(connection, tempTableName);
                        TableHelper.endStep(connection, true, config.safeMode, this.logger);
                    } catch (Exception ex) {
                        TableHelper.failStep(connection, true, config.safeMode, this.logger, ex);
                        // Rethrown so the outer catch logs it after failStep has seen it.
                        throw ex;
                    } finally {
                        TableHelper.setAutoCommit(connection, autoCommit);
                    }

                    if (logger != null) {
                        logger.log(5,
                                Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                                "The temporary table {0} is deleted.",
                                tempTableName.toQualifiedString('[', ']'));
                    }
                } catch (Exception ex) {
                    // A final copy is needed because tempTableName is reassigned and the lambda
                    // below may only capture an effectively final variable.
                    final TableName tempTableName2 = tempTableName;

                    // Failing to delete the temp table is only logged
                    if (logger != null) {
                        logger.log(
                                2,
                                Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                                () -> StringUtil.format("Unable to delete the temporary table: {0}. Error: {1}",
                                        true,
                                        new Object[]
                                                {
                                                        tempTableName2.toQualifiedString('[', ']'),
                                                        StringUtil.describe(ex)
                                                }));
                    }
                }
            }

            // Closed only after the drop, and only when prepareStatement got as far as returning
            // one.
            if (statement != null) {
                statement.close();
            }
        }

        if (result == null) {
            result = new TransferResult();
        }

        return result;
    }

    @Override
    protected String buildInsertSql(TableName tableName, ColumnMeta[] columns, Integer[] columnsIndexes,
                                    TransferConfig config) throws Exception {
        ParameterList parameters = new ParameterList();
        for (int i = 0; i < columns.length; i++) {
            if (columnsIndexes[i] == -1) continue;

            parameters.add(new ParameterValue(columns[columnsIndexes[i]].getName(),
                    new ParameterName("@p" + (i + 1))));
        }

        InsertCommand cmd = new InsertCommand(null);
        cmd.setTable(tableName);
        cmd.setColumns(parameters);

        return connection.toSql(cmd);
    }

    /**
     * With a bulk copy, sends all buffered rows in one insertRows call through a values select
     * built on the bulk copy's columns, then clears the buffer; rowCount is the number sent. With
     * no pending rows nothing is sent and rowCount keeps whatever a new TransferResult holds.
     */
    @Override
    protected TransferResult flushPending(PreparedStatement statement) throws Exception {
        if (this.bulkCopy == null) return super.flushPending(statement);

        TransferResult result = new TransferResult();

        if (this.pendingRows != null && this.pendingRows.size() > 0) {
            SelectStatement simple = new SelectBuilder((QueryContext) this.connection.info, null)
                    .withValues(this.bulkCopy.getColumns(), this.pendingRows)
                    .build();

            // The values select is wrapped in a second builder, the form passed to insertRows.
            SelectBuilder source = new SelectBuilder(simple, this.connection.info);
            this.bulkCopy.insertRows(source);

            // Counted before clear(), which would make the size 0.
            result.rowCount = this.pendingRows.size();
            this.pendingRows.clear();
        }

        return result;
    }

    /**
     * With a bulk copy, queues a copy of the values instead of adding to the statement's batch;
     * statement and types are unused on that path.
     */
    @Override
    protected void addBatch(PreparedStatement statement, Object[] values, int types[]) throws Exception {
        if (this.bulkCopy == null) {
            super.addBatch(statement, values, types);
            return;
        }

        if (this.pendingRows == null) {
            this.pendingRows = new Vector();
        }

        // Copying into a new Vector keeps the buffered row intact if the caller reuses the values
        // array for the next row.
        Vector value = new Vector();
        for (int i = 0; i < values.length; i++) {
            value.add(values[i]);
        }

        this.pendingRows.add(value);
    }

    /**
     * Flag passed to the step helpers around the merge step; false by default.
     */
    protected boolean isMergeEnabled(TransferConfig config) throws Exception {
        return false;
    }

    /**
     * historyMode is refused with an exception before anything is merged; otherwise the connection
     * performs the merge.
     */
    protected void mergeTables(TableName sourceTableName, TableName destTableName, TransferConfig config) throws Exception {
        if (config.historyMode) {
            throw new Exception("History mode is no longer supported in Replicate version 1");
        }
        this.connection.mergeTables(sourceTableName, destTableName, config);
    }

    /**
     * Drops the temporary table if it exists and creates it again.
     */
    private TableName recreateTempTable(TableName tempTableName, ColumnMeta[] columns, TransferConfig config) throws Exception {
        // Drop temp table at first, and don't report the exception if that fails.
        try {
            // Drop the table if it exists.
            if (TableHelper.tableExists(connection, tempTableName))
                TableHelper.dropTable(connection, tempTableName);

            if (logger != null) {
                logger.log(5,
                        Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                        "The temporary table {0} was dropped.",
                        tempTableName.toQualifiedString('[', ']'));
            }
        } catch (Exception ex) {
            // A failed existence check or drop is only logged, and creation goes ahead.
            if (logger != null) {
                logger.log(2,
                        Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                        "Unable to drop the temporary table {0}.",
                        tempTableName.toQualifiedString('[', ']'));
            }
        }

        // With includeDefaults the connection's default clause is passed; otherwise an empty
        // string.
        TableHelper.createTable(this.connection, tempTableName, columns,
                config.includeDefaults ? this.connection.getDefaultClause(false) : "", null, config);

        if (logger != null) {
            logger.log(5,
                    Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Temporary Table Mode]"),
                    "The temporary table {0} was created.",
                    tempTableName.toQualifiedString('[', ']'));
        }

        // Returns the name it was given, unlike createTempTable in the other branch, whose return
        // value is used.
        return tempTableName;

    }

    /**
     * Maps each column to its own position, so three columns give [0, 1, 2] and buildInsertSql
     * skips none of them.
     */
    private Integer[] buildIndexArray(ColumnMeta[] columns) {
        Integer[] indexes = new Integer[columns.length];
        for (int i = 0; i < columns.length; i++) {
            indexes[i] = i;
        }

        return indexes;
    }
}
