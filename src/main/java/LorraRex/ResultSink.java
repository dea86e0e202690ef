package LorraRex;

/**
 * Provides a simple sink interface for storing the results of a query.
 */
public interface ResultSink {
  /**
   * Writes a single result into the sink.
   */
  public void writeResult(String name, byte[] value, String valueStr, String type,
                          String precision, boolean[] nulls);

  /**
   * Writes a message into the sink.
   */
  public void writeMessage(String reason, String message);

  /**
   * Writes metadata for the result set of a query.
   */
  public void writeMetadata(String catalog, String schema, String table,
                            int[] columns, String[] column, String[] columnType, String[] variable);
}
