package LorraRex;

/**
 * HTTP/3 MAX_PUSH_ID frame.
 */
class MaxPushIdFrame extends Http3FrameBase {

  /**
   * Holds -1 until setPushId is called or a payload is parsed.
   */
  private long pushId = -1;

  public MaxPushIdFrame() {
    // 0x0D is the MAX_PUSH_ID frame type code in HTTP/3.
    this.frameType = 0x0D;
  }

  public void setPushId( long pushId ) {
    this.pushId = pushId;
  }

  @Override
  protected void writePayload() {
    DataBuffer dataOutputStream = new DataBuffer();

    // The push ID is a variable-length integer (RFC 9114 §7.2.7); readPayload reads it back with
    // readVarInt, so the two must stay symmetric.
    dataOutputStream.writeVarInt(this.pushId);

    this.setPayload(dataOutputStream.toByteArray());
  }

  @Override
  protected void readPayload() {
    DataBuffer dataInputStream = new DataBuffer(this.payload);

    this.pushId = dataInputStream.readVarInt();
  }

  @Override
  public String toString() {
    StringBuilder frameString = new StringBuilder();

    // Needs a payload, whether written or parsed, because payload.length is read here.
    frameString.append(
        "[Http3.MaxPushId] Length(" + this.payload.length + "), PushId(" + this.pushId + ")");

    return frameString.toString();
  }
}
