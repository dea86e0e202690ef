/*
 * Updates target rows that already exist from source rows. One parameterized UPDATE is built, with
 * non-key columns in its SET list and key columns compared in its WHERE clause. Each source row
 * then binds its values and runs the update, and the update counts are summed. All work happens
 * under the connection's lock, bracketed by the step start/end/fail helpers, and auto-commit is
 * restored at the end.
 */
package LorraRex;

import java.util.ArrayList;
import java.util.List;

class DuplicateRowUpdater extends BaseTransfer
{
    public DuplicateRowUpdater(TransferSource source, TransferOptions options, int mode)
    {
        super(source, options, mode);
    }

    /**
     * Returns a TransferResult whose rowCount is the sum of the update counts of all executed
     * per-row statements.
     */
    @Override
    public TransferResult transferRows(SelectStatement selectResult, TableName tableName, ColumnMeta[] matchColumns, Integer[] columnMap, TransferConfig transferConfig) throws Exception
    {
        TransferResult transferResult = new TransferResult();

        // The connection's lock is held for the whole transfer, from statement build through
        // auto-commit restore.
        synchronized (connection.getLock())
        {
            String whereClause;
            StatementInfo parsedStatement;

            // The UPDATE text is rendered first and then parsed back, so the parameter list comes
            // from the parser in statement order.
            whereClause = buildWhereClause(tableName, matchColumns, columnMap);
            parsedStatement = StatementInfo.parse(whereClause);

            ParameterList<QueryParameter> whereParameters = new ParameterList<QueryParameter>();
            QuoteRule quoteList = connection.getQuoteRule();
            boolean enableRawName = connection.getOptions().useRawNames;
            List<String> names = new ArrayList<String>();

            // names keeps the raw "@pN" names for matching below, while the bound parameters use
            // quoted names unless the connection enables raw names.
            for (ParameterName p : parsedStatement.getStatement().getParameters())
            {
                names.add(p.getName());
                whereParameters.add(new QueryParameter(enableRawName ? p.getName() : p.getQuotedName(quoteList), null));
            }

            ColumnMeta[] columns = selectResult.getColumns();
            int[] rsCols = new int[whereParameters.size()];

            // map each statement parameter "@pN" to its position in columnMap
            for (int paramIndex = 0; paramIndex < whereParameters.size(); paramIndex++)
            {
                String paramName = names.get(paramIndex);

                // A parameter with no matching columnMap entry keeps -1.
                rsCols[paramIndex] = -1;
                for (int idx = 0; idx < columnMap.length; idx++)
                {
                    // Compares from index 1 of the parameter name, past the "@", against "p" plus
                    // the entry, so "@p3" matches the columnMap position holding 3.
                    if (StringUtil.regionEquals(paramName, 1, "p" + columnMap[idx], 0))
                    {
                        rsCols[paramIndex] = idx;
                        break;
                    }
                }
            }

            int[] destCols = new int[matchColumns.length];
            // Each target column finds its column among the source's by name.
            for (int matchIndex = 0; matchIndex < matchColumns.length; matchIndex++)
            {
                String matchColumnName = matchColumns[matchIndex].getName();
                // destCols is indexed by match-column position and holds the source column index
                // found by name, honoring ignoreCase; -1 is tested below as "not found".
                destCols[matchIndex] = TableHelper.findColumn(selectResult.getColumns(), matchColumnName, transferConfig.ignoreCase);
            }

            // The statement is built once and reused for every row; only the bound values change.
            QueryRequest updateStmt = new QueryRequest(parsedStatement, 1);

            boolean traceEnabled;
            TraceContext trace;
            boolean defaultAlterWriteFlag;

            // The auto-commit state is captured before startStep so the finally block can put it
            // back whether the step ends or fails.
            defaultAlterWriteFlag = connection.isAutoCommit();
            try
            {
                trace = Messages.INSTANCE.lookup(connection.getId());
                // Parameter tracing is only assembled when a logger exists and reports level 5
                // enabled for this connection's trace context.
                traceEnabled = (logger != null) ? logger.isEnabled(5, trace) : false;

                // The step start and beforeInsert come before the row loop; afterInsert and
                // endStep mirror them after it, in reverse order.
                TableHelper.startStep(connection, true, transferConfig.safeMode, logger);
                connection.beforeInsert(tableName, transferConfig);
                while (selectResult.next())
                {
                    StatementHandle updateSt = null;
                    SelectStatement updateRs = null;
                    StringBuilder traceParams = null;

                    try
                    {
                        for (int paramIndex = 0; paramIndex < rsCols.length; paramIndex++)
                        {
                            QueryParameter dataValue = whereParameters.get(paramIndex);
                            // Three lookups chain together: rsCols gives the columnMap position,
                            // its value gives the match column, and destCols maps that to the
                            // source column. For example, "@p2" with columnMap[4] == 2 gives
                            // rsCols 4, then destCols[2] is the source column named like
                            // matchColumns[2].
                            int resultIndex = destCols[columnMap[rsCols[paramIndex]]];
                            Object columnValue = null;
                            ColumnMeta column = null;

                            // When the target column has no source column, the parameter is bound
                            // to null with no source metadata.
                            if (resultIndex != -1)
                            {
                                column = columns[resultIndex];
                                columnValue = selectResult.getValue(resultIndex);
                            }
                            dataValue.setValue(columnValue);
                            // The bound type always comes from the target column, not the source
                            // column, so conversion follows the destination.
                            dataValue.setDataType(matchColumns[columnMap[rsCols[paramIndex]]].getDataType());

                            if (traceEnabled)
                            {
                                if (traceParams == null)
                                    traceParams = new StringBuilder();
                                else
                                    traceParams.append(", ");

                                // A parameter without a source column is traced with placeholder
                                // type and value text.
                                if (column == null)
                                    traceParams.append(StringUtil.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]", new Object[]
                                    {   dataValue.getName(), "<UNKNOWN>", "<NULL>"}));
                                else
                                    traceParams.append(StringUtil.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]", new Object[]
                                    { column.getName(), column.getDataType(), (columnValue == null) ? "<NULL>" : columnValue}));
                            }
                        }

                        if (traceEnabled)
                            logger.log(5, trace, StringUtil.format("Prepared Parameters: {0}.", new Object[]{ traceParams.toString() }));
                        
                        // Each row gets a freshly prepared handle, closed in the finally block
                        // below.
                        updateSt = connection.prepare(updateStmt);
                        updateRs = connection.execute(updateSt, whereParameters, 0);

                        transferResult.rowCount += updateRs.getUpdateCount(); 
                    }
                    catch (Exception ex)
                    {
                        // The failure is logged with the row's context and rethrown, so the outer
                        // catch marks the step failed.
                        if (logger != null)
                        {
                            logger.log(2, trace, () -> StringUtil.format("Updating duplicate row is failed. Error:{0}", true, new Object[]{ StringUtil.describe(ex) }));
                        }
                        throw ex;
                    }
                    finally
                    {
                        // The result is closed before the statement that produced it.
                        if (updateRs != null)
                            updateRs.close();

                        if (updateSt != null)
                            updateSt.close();
                    }
                }

                connection.afterInsert(tableName, transferConfig);
                TableHelper.endStep(connection, true, transferConfig.safeMode, logger);
            }
            catch (Exception ex)
            {
                // The step is failed before the exception propagates; the finally block still
                // restores auto-commit.
                TableHelper.failStep(connection, true, transferConfig.safeMode, logger, ex);
                throw ex;
            }
            finally
            {
                TableHelper.setAutoCommit(connection, defaultAlterWriteFlag);
            }

            // The success trace is written once, after all rows and the auto-commit restore.
            if (traceEnabled)
            {
                logger.log(5, trace, "Updating duplicate row is successful. Effected Row: {0}",  transferResult.rowCount );
            }    
        }

        return transferResult;
    }

    @Override
    protected String buildInsertSql(TableName tableName, ColumnMeta[] matchColumns, Integer[] rsIndex, TransferConfig config) throws Exception
    {
        // Returns no SQL, because this transfer only updates rows.
        return null;
    }

    // Key columns go into the WHERE clause, all others into the SET list.
    protected String buildWhereClause(TableName tableName, ColumnMeta[] matchColumns, Integer[] rsIndex) throws Exception
    {
        // The UPDATE is built with no table first; the table, SET list and WHERE clause are
        // attached after the loop.
        UpdateStatement updateStatement = new UpdateStatement(null);
        ParameterList pl = new ParameterList<>();
        SqlExpression rule = null;

        for (int srcIndex = 0; srcIndex < rsIndex.length; srcIndex++)
        {
            // Entries of -1 are skipped, so those source positions take part in neither SET nor
            // WHERE.
            if (rsIndex[srcIndex] != -1)
            {
                ColumnMeta col = matchColumns[rsIndex[srcIndex]];

                if (col.isKey())
                {
                    // Each key column becomes "column = @pN", where N is its match-column index.
                    Comparison equal = new Comparison(new ParameterValue(col.getName()),
                                                          ComparisonOperator.EQUAL,
                                                          new ParameterName("@p" + rsIndex[srcIndex]));

                    // The first comparison stands alone, and later ones are ANDed onto it: keys id
                    // and region give (id = @p0) AND (region = @p1).
                    if (rule == null)
                        rule = equal;
                    else
                        rule = new BinaryCondition(rule, LogicalOperator.And, equal);
                }
                else
                {
                    ParameterValue pl_param;

                    // A non-key column becomes a SET assignment "column = @pN" with the same
                    // numbering as the WHERE parameters.
                    pl_param = new ParameterValue(col.getName(), new ParameterName("@p" + rsIndex[srcIndex]));
                    pl.add(pl_param);
                }
            }
        }

        updateStatement.setColumns(pl);
        updateStatement.setTable(tableName);
        updateStatement.setWhereClause(rule);

        // The writer renders the assembled statement to SQL text, which transferRows parses again.
        SqlWriter pcvs = SqlWriter.create();
        pcvs.write((SqlStatement) updateStatement);

        return pcvs.getText();
    }

}
