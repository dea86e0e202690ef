/*
 * Sends length-prefixed payloads for the owner's current request and chunk, and puts incoming
 * bytes back into whole payloads. write frames each payload with a 4-byte length. It starts or
 * restarts the stream when the owner's request id or chunk number changes, then either writes at
 * once or queues the bytes in pending until flushPending sends them. onData passes received bytes
 * to bufferChunk, which collects them per "id:chunk" key and hands each complete payload to the
 * owner's onChunk.
 */
package LorraRex;

import java.util.Arrays;
import java.util.Hashtable;

class BufferedControl extends ControlBase {
	private ControlOwner owner = null;
	private ErrorHandler streamHandler = null;
	private boolean autoFlush = false;

	/**
	 * Maps "requestId:chunk" to the bytes received so far for that chunk. setActive replaces the
	 * whole table, dropping any partial payloads.
	 */
	private Hashtable buffers = new Hashtable();
	private boolean active = false;
	/**
	 * Holds framed writes made while the control is not streaming. flushPending drains it.
	 */
	private ByteQueue pending = new ByteQueue();

	public BufferedControl(Object underlying, Object owner, ControlOwner controlOwner) {
		super(null, owner);

		this.owner = controlOwner;
		// streamHandler stays null unless the underlying object is an ErrorHandler, and onError
		// depends on this.
		if (underlying instanceof ErrorHandler)
			this.streamHandler = (ErrorHandler) underlying;
	}

	public void setAutoFlush(boolean value) {
		this.autoFlush = value;
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * Activating twice throws error 104, while deactivating is always allowed. Buffers are reset
	 * either way, and deactivating also disables the stream.
	 */
	public void setActive(boolean activate) {
		if (isActive() && activate)
			throw new ControlException(104, "Control is already Active.");

		this.active = activate;

		this.buffers = new Hashtable();

		if (!activate)
			resetStream(false);
	}

	public void write(byte[] buffer, int count) throws ControlException {
		// A null buffer or zero count is ignored without any framing.
		if (buffer == null || count == 0)
			return;

		// Prefix the payload with its length
		byte[] size = ByteUtil.toBytes(count);
		byte[] total = ByteUtil.concat(size, buffer);
		// The prefix is counted as four bytes, matching the 4-byte length that bufferChunk reads.
		// With count 10, 14 bytes go out, and bytes of buffer past count are not sent.
		count += 4;

		String currId = owner.getCurrentId();
		int currChunk = owner.getCurrentChunk();

		setState(0);

		if (isStreaming())
		{
			// A new request id or chunk number ends the current stream and starts a fresh one
			// tagged with the owner's current values.
			if (!getRequestId().equals(currId) || getChunkNumber() != currChunk) {
				resetStream(false);

				setRequestId(currId);
				setChunkNumber(currChunk);

				if (autoFlush)
					reinitialize();
				else
					resetStream(true);
			}
		} else {
			// A stream that was not yet running first takes the owner's flush expiration and flush
			// enabled settings.
			applySetting(owner.getFlushExpiration());
			applySetting(owner.getFlushEnabled());

			setRequestId(currId);
			setChunkNumber(currChunk);

			if (autoFlush)
				reinitialize();
			else
				resetStream(true);
		}

		// If streaming still has not started, the framed bytes wait in pending.
		if (isStreaming())
			writeData(total, 0, count);
		else
			pending.append(total, 0, count);
	}

	/**
	 * Reloads the owner's flush interval, then enables the stream or disables it as requested.
	 */
	private void resetStream(boolean start) {
		setFlushInterval(owner.getFlushInterval());
		setEnabled(start);
	}

	private void reinitialize() {
		setOffset(0);
		setFlushInterval(0);
		setEnabled(true);
	}

	private void bufferChunk(byte[] data, String id, int chunk) {
		String refName = id + ":" + chunk;

		ByteQueue cacheBuffer = null;

		if (!buffers.containsKey(refName)) {
			cacheBuffer = new ByteQueue();
			this.buffers.put(refName, cacheBuffer);
		} else
			cacheBuffer = (ByteQueue) this.buffers.get(refName);

		cacheBuffer.add(data);

		// The first 4 bytes give the payload length; each payload is delivered only once the prefix
		// and that many bytes have arrived.
		while (cacheBuffer.length() >= 4) {
			int lenReq = ByteUtil.readInt(cacheBuffer.toByteArray(), 0, 4);
			if (cacheBuffer.length() < lenReq + 4)
				break;
			byte[] rawValue = Arrays.copyOfRange(cacheBuffer.toByteArray(), 4, lenReq + 4);
			owner.onChunk(rawValue, id, chunk);
			cacheBuffer.removeRange(0, lenReq + 4);
		}
	}

	@Override
	public void onStatus(int err, String errInfo) {
		// Only status 0 reloads the flush interval; other status codes change nothing.
		if (err == 0)
			setFlushInterval(owner.getFlushInterval());
	}

	@Override
	public void onData(byte[] value, boolean isComplete) {
		// Incoming bytes are filed under the request id and chunk number current when they arrive.
		bufferChunk(value, getRequestId(), getChunkNumber());
	}

	@Override
	public void onError(int errNum, String errMsg) {
		// Without an ErrorHandler as the underlying object, the error goes to the caller.
		if (streamHandler == null)
			throw new ControlException(errNum, errMsg);
		streamHandler.onError(errNum, errMsg);
	}

	@Override
	public void flushPending() {
		// All queued frames go out as one buffer, after which the queue is emptied.
		if (pending != null && pending.length() > 0) {
			sendBuffer(pending.toByteArray());
			pending.clear();
		}
	}
}
