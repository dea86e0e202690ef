/*
 * Serializes a payload with a type as one type byte, a 4-byte payload length and the payload
 * bytes; fromBytes reads the fields in the order toBytes writes them.
 */
package LorraRex;

/**
 * A packet: a one-byte type, the payload's length (4 bytes) and the payload.
 */
public class Packet {
  private int type;
  private byte[] payload = ByteUtil.EMPTY_BYTES;

  public void setType(int type) {
    this.type = type;
  }


  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public byte[] getPayload() {
    return payload;
  }

  public byte[] toBytes() {
    DataBuffer out = new DataBuffer();
    out.writeBytes(new byte[]{(byte) type});
    out.writeInt(payload.length);
    out.writeBytes(payload);
    return out.toByteArray();
  }

  public void fromBytes(byte[] bytes) {
    DataBuffer in = new DataBuffer(bytes);
    // The type byte is read back unsigned (0 to 255), so setType(300) comes back as 300 & 0xff =
    // 44.
    type = in.readBytes(1)[0] & 0xff;
    // The length read first gives how many payload bytes follow.
    payload = in.readBytes(in.readInt());
  }
}
