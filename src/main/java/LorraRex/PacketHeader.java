package LorraRex;

/**
 * A packet header that carries a version number. This class extends from
 * {@link Packet} and writes its data with {@link DataBuffer}.
 */
class PacketHeader extends Packet {
	private int version = 0;

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return this.version;
	}

	/*
	 * Writes the version as the header data, sets the packet type to 3 and
	 * returns the serialized packet.
	 */
	@Override
	public byte[] toBytes() {
		DataBuffer buffer = new DataBuffer();

		/* writes the version */
		buffer.writeInt(this.version);

		// Type and payload must be set before super.toBytes(), which serializes them. Swapping the
		// order writes stale header data.
		setType(3);
		setPayload(buffer.toByteArray());

		return super.toBytes();
	}

	/*
	 * Given a buffer the header is read from it and the version is taken from
	 * its data.
	 */
	@Override
	public void fromBytes(byte[] buf) {
		super.fromBytes(buf);

		// The payload is only available after super.fromBytes has parsed the buffer. The version
		// is the first int written by toBytes.
		DataBuffer buffer = new DataBuffer(getPayload());
		this.version = buffer.readInt();
	}
}
