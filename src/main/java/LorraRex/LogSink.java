package LorraRex;

/**
 * Holds the interface for the log sinks.
 * 
 */

public interface LogSink extends BaseSink {
	/**
	 * Logs a message.
	 * 
	 * @param i     integer value.
	 * @param s     string value.
	 * 
	 */
	public void logMessage(int i, String s);

	/**
	 * Logs an error message.
	 * 
	 * @param i     integer value.
	 * @param s     string value.
	 * 
	 */
	public void logError(int i, String s);

	/**
	 * Logs a warning.
	 * 
	 * @param i     integer value.
	 * @param s     string value.
	 * 
	 */

	public void logWarning(int i, String s);

	/**
	 * Outputs bytes.
	 * 
	 * @param data to be output
	 */
	public void writeBytes(byte[] data);

	/**
	 * Outputs bytes and flushes them.
	 * 
	 * @param data bytes to be output and flushed.
	 */
	public void flushBytes(byte[] data);

}
