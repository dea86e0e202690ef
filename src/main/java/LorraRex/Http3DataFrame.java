/*
 * Frame with type 0 whose data is the payload; setData goes through setPayload, and toString
 * prints the length and hex bytes.
 */
package LorraRex;

class Http3DataFrame extends Http3FrameBase {
	
	public Http3DataFrame() {
		frameType = 0;
	}

	public byte[] getData() {
		return payload;
	}

	public void setData(byte[] value) {
		setPayload(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[Http3.Data] Length(" + payload.length + "), Payload(" +
				ByteUtil.bytesToHex(payload) + ")");
		return sb.toString();
	}

}
