package LorraRex;

/**
 * HTTP/3 MAX_PUSH_ID frame.
 */
class MaxPushIdFrame extends Http3Frame {

  /**
   * Holds -1 until setPushId is called or a payload is parsed.
   */
  private long pushId = -1;

  public MaxPushIdFrame() {
    // 0x0D is the MAX_PUSH_ID frame type code in HTTP/3.
    this.type = 0x0D;
  }

  public void setPushId( long pushId ) {
    this.pushId = pushId;
  }

  @Override
  protected void writePayload() {
    DataStream dataOutputStream = new DataStream();

    // The push ID is written with writeLong, and parsePayload reads it back with readLong, so the
    // two must stay symmetric.
    dataOutputStream.writeLong(this.pushId);

    this.setPayload(dataOutputStream.toByteArray());
  }

  @Override
  protected void parsePayload() {
    DataStream dataInputStream = new DataStream(this.payload);

    this.pushId = dataInputStream.readLong();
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
