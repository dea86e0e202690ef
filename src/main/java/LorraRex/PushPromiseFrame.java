/*
 * Models an HTTP/3 PUSH_PROMISE frame, type 5, whose payload is a variable-length push ID followed
 * by the encoded field section. The frame writes and reads this payload in that order.
 */
package LorraRex;

class PushPromiseFrame extends Http3FrameBase {
    /**
     * Stays -1 until a payload is read or the value is set.
     */
    private long pushId = -1;
    private byte[] encodedFieldSection = ByteUtil.EMPTY_BYTES;

    public PushPromiseFrame() {
        this.frameType = 5;
    }

    @Override
    protected void writePayload() {
        DataBuffer writer = new DataBuffer();
        writer.writeVarInt(this.pushId);
        writer.writeBytes(this.encodedFieldSection);
        setPayload(writer.toByteArray());
    }

    @Override
    protected void readPayload() {
        DataBuffer reader = new DataBuffer(this.payload);
        this.pushId = reader.readVarInt();
        // Every byte that remains after the push ID belongs to the field section, so no separate
        // length is read for it.
        this.encodedFieldSection = reader.readBytes(reader.remaining());
    }

    public byte[] getEncodedFieldSection() {
        return this.encodedFieldSection;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[Http3.PushPromiseFrame]");
        s.append(" Length(" + this.payload.length + ")");
        s.append(", PushId(" + this.pushId + ")");
        s.append(", EncodedFieldSection(" + ByteUtil.bytesToHex(this.encodedFieldSection) + ")");
        return s.toString();
    }
}
