package LorraRex;

public interface ProgressReporter 
{
	/**
	* Use this method to add a message to the progress log.
	*
	* @param messageID The message ID.
	* @param message The text of the message.
	*/
	public void reportMessage(int messageID, String message);
	
	/**
	* Use this method to report a progress update.
	*
	* @param rowCount The number of rows received.
	* @param totalRowCount The total number of rows.
	*/
	public void reportProgress(long rowCount, int totalRowCount);
}
