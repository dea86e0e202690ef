/*
 * Holds a file's content type, bytes and compressed flag, defaulting to an empty string, an empty
 * array and false.
 */
package LorraRex;

public class FileContent extends BaseEntity
{
	private String contentType = "";
	private byte[] data = new byte[0];
	private boolean compressed = false;

	public FileContent()
	{
	}

	public FileContent(String contentType, byte[] data, boolean compressed)
	{
		this.contentType = contentType;
		this.data = data;
		this.compressed = compressed;
	}

	public String getContentType()
	{
		return contentType;
	}

	public byte[] getData()
	{
		return data;
	}

	public boolean isCompressed()
	{
		return compressed;
	}
	
	public void setData(byte[] data)
	{
		// Passes the bytes through ByteUtil.copy, while the constructor keeps the very array it is
		// given.
		this.data = ByteUtil.copy(data);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
