package LorraRex;

/**
 * An HTTP/3 frame (RFC 9114 §7.1): its type and payload, written as the type and the payload's
 * length, both QUIC variable-length integers, followed by the payload. A subclass writes its
 * fields into the payload in writePayload and reads them back in readPayload.
 */
public abstract class Http3FrameBase implements Http3Frame {
  protected long frameType;
  protected byte[] payload = ByteUtil.EMPTY_BYTES;

  protected void setPayload(byte[] payload) {
    this.payload = payload;
  }

  /** Writes the frame's fields into its payload. */
  protected void writePayload() {
  }

  /** Reads the frame's fields from its payload. */
  protected void readPayload() {
  }

  /** The frame's bytes. */
  public byte[] toBytes() {
    // writePayload runs first, so the length written below is that of the fresh payload.
    writePayload();
    DataBuffer out = new DataBuffer();
    out.writeVarInt(frameType);
    out.writeVarInt(payload.length);
    out.writeBytes(payload);
    return out.toByteArray();
  }

  /** Reads the frame from its bytes; the type must be this frame's. */
  public void fromBytes(byte[] bytes) {
    DataBuffer in = new DataBuffer(bytes);
    long type = in.readVarInt();
    // A frame of another type fails with code 101 before its payload is read.
    if (type != frameType) {
      throw new ProxyException(101, "The frame has type " + type + ", not " + frameType + ".");
    }
    // The length is cast to int; any bytes after the payload are left unread.
    int length = (int) in.readVarInt();
    payload = in.readBytes(length);
    readPayload();
  }
}
