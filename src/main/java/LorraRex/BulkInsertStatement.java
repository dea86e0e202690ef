/*
 * Copies rows selected by a query into a table, using a bulk-copy object from the connection when
 * one is returned and the inherited prepared-statement batching otherwise. transferRows prepares
 * the insert, creates the bulk copy and runs the inherited executeTransfer inside step and insert
 * hooks while holding the connection lock. addBatch and flushPending override the base batching
 * hooks. With no bulk copy they defer to the base class. Otherwise rows gather in pendingRows and
 * go out in one insertRows call per flush.
 */
package LorraRex;

import java.sql.PreparedStatement;
import java.util.Vector;

class BulkInsertStatement extends BaseTransfer
{
  /**
   * Rows buffered by addBatch in bulk-copy mode. The vector is created on first use and emptied by
   * each flush.
   */
  private Vector<Vector> pendingRows;

  public BulkInsertStatement(TransferSource source, TransferOptions options, int transferOptions)
  {
    super(source, options, transferOptions);
  }

  @Override
  public TransferResult transferRows(SelectStatement selectStatement, TableName tableName, ColumnMeta[] metas, Integer[] metaIndeies, TransferConfig config) throws Exception
  {
    PreparedStatement ps = null;
    TransferResult result = null;
    try
    {
      // The whole sequence (prepare, insert, restore auto-commit) holds the connection's lock, so
      // other code synchronizing on that lock cannot interleave statements.
      synchronized (connection.getLock())
      {
        ps = this.prepareStatement(tableName, metas, metaIndeies, config);
        // Only the copy gets the start index clamped to 0 and goes to executeTransfer. The
        // caller's config still drives bulk mode, the hooks and safe mode.
        TransferConfig resolvedConfig = config.copy();
        if (resolvedConfig.startIndex < 0)
        {
          resolvedConfig.startIndex = 0;
        }
        // bulkCopy may be null, and that null is what sends addBatch and flushPending to the
        // base-class path.
        this.bulkCopy = connection.createBulkCopy(config.bulkMode, config.bulkCopyOptions);
        if (bulkCopy != null)
        {
          bulkCopy.setTable(tableName);
          bulkCopy.setColumns(TableHelper.selectColumns(metas, metaIndeies));
          if (logger != null)
          {
            logger.log(5, Messages.INSTANCE.forLocale(connection.getLocale()).getMessage("[Insert Mode]"), "Use the BulkCopy mode to insert data to table {0}", bulkCopy.getTable());
          }
        }
        // The auto-commit state read here is put back in the finally below, whatever startStep or
        // the transfer changed.
        boolean identityInsertAlreadyOn = connection.isAutoCommit();
        try
        {
          TableHelper.startStep(connection, false, config.safeMode, logger);
          try
          {
            connection.beforeInsert(tableName, config);
            result = this.executeTransfer(ps, selectStatement, metas, metaIndeies, resolvedConfig);
          }
          finally
          {
            // afterInsert runs even when the transfer throws, so every beforeInsert is paired with
            // it.
            connection.afterInsert(tableName, config);
          }
          TableHelper.endStep(connection, false, config.safeMode, logger);
        }
        catch (Exception ex)
        {
          // On failure the step is failed and the same exception rethrown. endStep is skipped.
          TableHelper.failStep(connection, false, config.safeMode, logger, ex);
          throw ex;
        }
        finally
        {
          TableHelper.setAutoCommit(connection, identityInsertAlreadyOn);
        }
      }
    }
    finally
    {
      // The statement is closed after the lock is released, whether the transfer succeeded or
      // threw.
      if (ps != null)
        ps.close();
    }
    // Callers get an empty result rather than null when the transfer produced none.
    if (result == null)
    {
      result = new TransferResult();
    }
    return result;
  }

  @Override
  protected String buildInsertSql(TableName tableName, ColumnMeta[] metas, Integer[] metaIndeies, TransferConfig config) throws Exception
  {
    // A parameter @pN is added for each position i whose index is not -1, naming column
    // metas[metaIndeies[i]], with N = i+1. Skipped positions leave gaps: indexes {0,-1,2} give @p1
    // for metas[0] and @p3 for metas[2].
    ParameterList pl = new ParameterList();
    for (int i = 0; i < metas.length; i++)
    {
      if (metaIndeies[i].intValue() != -1)
      {
        pl.add(new ParameterValue(metas[metaIndeies[i].intValue()].getName(), new ParameterName("@p" + (i + 1))));
      }
    }
    InsertCommand insertCommand = new InsertCommand(null);
    insertCommand.setTable(tableName);
    insertCommand.setColumns(pl);

    // The connection renders the insert command as SQL text.
    String sql = connection.toSql(insertCommand);
    return sql;
  }

  @Override
  protected TransferResult flushPending(PreparedStatement ps) throws Exception
  {
    if (this.bulkCopy == null)
    {
      return super.flushPending(ps);
    }
    else
    {
      TransferResult result = new TransferResult();
      // With nothing buffered, no insert is made and a fresh result is returned.
      if (pendingRows != null && pendingRows.size() > 0)
      {
        // Buffered rows become a values query over the bulk-copy columns, which insertRows
        // consumes. rowCount is the number of buffered rows, not a count reported back by the
        // database.
        SelectStatement rows = new SelectBuilder((QueryContext) connection.info, null).withValues(bulkCopy.getColumns(), pendingRows).build();
        SelectBuilder queryBuilder = new SelectBuilder(rows, connection.getOptions());
        this.bulkCopy.insertRows(queryBuilder);
        result.rowCount = pendingRows.size();
        pendingRows.clear();
      }
      return result;
    }
  }

  @Override
  protected void addBatch(PreparedStatement ps, Object[] objArray, int[] typeArray) throws Exception
  {
    if (this.bulkCopy == null)
    {
      super.addBatch(ps, objArray, typeArray);
    }
    else
    {
      if (pendingRows == null)
        pendingRows = new Vector<Vector>();
      // Values are copied into a new row, so later reuse of objArray does not alter buffered rows.
      // typeArray is not kept in this mode.
      Vector row = new Vector();
      for (int i = 0; i < objArray.length; i++)
      {
        row.add(objArray[i]);
      }
      pendingRows.add(row);
    }
  }
}
