package LorraRex;

import java.sql.PreparedStatement;
import java.util.ArrayList;

/**
 * Copies the rows of a cursor into a table of the cache database: an INSERT prepared for the
 * table's columns, its parameters bound from the source columns of the same names, sent in batches.
 */
public abstract class BaseTransfer {
  /** A database's own fast loader of rows, where it offers one. */
  public interface BulkCopy {
    void setTable(TableName table);

    void setColumns(ColumnMeta[] columns);

    TableName getTable();

    ColumnMeta[] getColumns();

    void insertRows(SelectBuilder rows) throws Exception;
  }

  protected final SqlDialect connection;
  protected final DebugLog logger;
  protected BulkCopy bulkCopy;

  public BaseTransfer(TransferSource source, TransferOptions options, int recordBufferMode) {
    // The dialect's connection field holds the JDBC connection the statements are prepared on.
    this.connection = source.dialect;
    this.logger = options == null ? null : options.logger;
  }

  /** Writes the rows into the table: columns are the table's, indexes the columns to write (-1 for none). */
  public abstract TransferResult transferRows(SelectStatement rows, TableName table, ColumnMeta[] columns, Integer[] indexes, TransferConfig config) throws Exception;

  /** The statement that writes one row, a parameter @pN for the N-th column. */
  protected abstract String buildInsertSql(TableName table, ColumnMeta[] columns, Integer[] indexes, TransferConfig config) throws Exception;

  PreparedStatement prepareStatement(TableName table, ColumnMeta[] columns, Integer[] indexes, TransferConfig config) throws Exception {
    return connection.connection.prepareStatement(buildInsertSql(table, columns, indexes, config));
  }

  /** Sends the rows from the config's start index, a batch each batchSize rows (each row alone in insert mode 1). */
  TransferResult executeTransfer(PreparedStatement statement, SelectStatement rows, ColumnMeta[] columns, Integer[] indexes, TransferConfig config) throws Exception {
    // A negative timeout leaves the driver's default; 0 means no limit in JDBC.
    if (config.timeout >= 0) {
      statement.setQueryTimeout(config.timeout);
    }
    ArrayList<int[]> bound = new ArrayList<int[]>();
    for (Integer index : indexes) {
      // Indexes of -1 bind no parameter; parameters are numbered in order of the remaining
      // indexes.
      if (index != -1) {
        ColumnMeta column = columns[index];
        // When the source lacks the column the index is negative, and that parameter is bound as
        // null for every row.
        bound.add(new int[]{TableHelper.findColumn(rows.getColumns(), column.getName(), config.ignoreCase), connection.bindType(column.getDataType())});
      }
    }
    TransferResult result = new TransferResult();
    int row = 0;
    int pending = 0;
    while (rows.next()) {
      // Skipped rows are still read; counting starts at 0, so startIndex 5 skips five rows.
      if (row++ < config.startIndex) {
        continue;
      }
      Object[] values = new Object[bound.size()];
      int[] types = new int[bound.size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = bound.get(i)[0] < 0 ? null : rows.getValue(bound.get(i)[0]);
        types[i] = bound.get(i)[1];
      }
      addBatch(statement, values, types);
      // batchSize 100 over 250 rows flushes at 100, 200, then 50 at the end; a batchSize of 0 or
      // less sends everything in the final flush.
      if (++pending == (config.insertMode == 1 ? 1 : config.batchSize)) {
        result.rowCount += flushPending(statement).rowCount;
        pending = 0;
      }
    }
    if (pending > 0) {
      result.rowCount += flushPending(statement).rowCount;
    }
    return result;
  }

  /** Binds a row, each value as its column's type: numbers through NumericValueCaster. */
  protected void addBatch(PreparedStatement statement, Object[] values, int[] types) throws Exception {
    for (int i = 0; i < values.length; i++) {
      SqlDialect.bind(statement, i + 1, values[i], types[i]);
    }
    statement.addBatch();
  }

  protected TransferResult flushPending(PreparedStatement statement) throws Exception {
    TransferResult result = new TransferResult();
    for (int count : statement.executeBatch()) {
      // SUCCESS_NO_INFO counts as one row; EXECUTE_FAILED and other negative counts add nothing.
      result.rowCount += count == PreparedStatement.SUCCESS_NO_INFO ? 1 : Math.max(count, 0);
    }
    return result;
  }
}
