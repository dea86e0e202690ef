/*
 * Read-only java.sql.Blob over a byte array that the constructor stores as given. length, getBytes
 * and both getBinaryStream methods read that array using JDBC's 1-based positions, and checkRange
 * guards the two ranged reads. The position, setBytes, setBinaryStream and truncate methods throw,
 * and free does nothing.
 */
package LorraRex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

class ByteBlob implements Blob{

	private byte[] data;
	
	public ByteBlob(byte[] data) {
		this.data = data;
	}
	
	@Override
	public long length() throws SQLException {
		return data.length;
	}

	@Override
	public byte[] getBytes(long pos, int length) throws SQLException {
		// pos is 1-based: with 10 bytes, pos 3 and length 4 copy array indexes 2 to 5.
		checkRange( pos, length );
		byte dest[] = new byte[length];
		System.arraycopy( data, (int)pos - 1, dest, 0, length);
		return dest;
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		return new ByteArrayInputStream(data);
	}

	/**
	 * Searching is not offered, and this method and the one that takes a Blob pattern both throw.
	 */
	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		throw SqlErrors.create( "position() is not supported." );
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		throw SqlErrors.create( "position() is not supported." );
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		throw SqlErrors.create( "setBytes() is not supported." );
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len)
			throws SQLException {
		throw SqlErrors.create( "setBytes() is not supported." );
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		throw SqlErrors.create( "setBinaryStream() is not supported." );
	}

	@Override
	public void truncate(long len) throws SQLException {
		throw SqlErrors.create( "truncate() is not supported." );
	}

	/**
	 * free releases nothing, and the data stays readable after it is called.
	 */
	@Override
	public void free() throws SQLException {
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		checkRange( pos, length );
		// The stream covers exactly the checked window, beginning at index pos - 1.
		return new ByteArrayInputStream(data, (int)pos - 1, (int)length);
	}

	private void checkRange( long pos, long length ) throws SQLException {
		// The 1-based pos is converted to a 0-based index before both checks.
		int position = (int)pos - 1;
		// The index may equal data.length, so with 10 bytes pos 11 with length 0 passes and gives
		// an empty result, while pos 0 fails.
		if ( position < 0 || position > data.length )
			throw SqlErrors.create( StringUtil.format( 
				"{0} out of range: The '{1}' must be between {2} and {3}." , 
					"Index", "pos", 1, length()) );

		// The window must end inside the data: with 10 bytes, pos 8 and length 4 reach index 11
		// and throw.
		if ( position + length > data.length )
			throw SqlErrors.create( 
				StringUtil.format( "{0} out of range: The '{1}' must be less than {2}.", 
					"Length", "length", data.length ) );

	}
}
