package LorraRex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The transport of a control: data written while it streams (enabled, with no flush interval)
 * goes straight to the output stream it was made for; sendBuffer sends data that was held back.
 * Data received is handed to onData by whoever reads the transport.
 */
public abstract class ControlBase {
  private final OutputStream out;
  private int state;
  private String requestId = "";
  private int chunkNumber;
  private int flushInterval;
  private int flushExpiration;
  private boolean flushEnabled;
  private boolean enabled;
  private int offset;

  /** target: the OutputStream the data goes to. */
  protected ControlBase(Object underlying, Object target) {
    // A target that is not an OutputStream leaves out null, and sendBuffer then drops the data
    // without an error.
    this.out = target instanceof OutputStream ? (OutputStream) target : null;
  }

  protected void setState(int state) {
    this.state = state;
  }

  protected boolean isStreaming() {
    // A nonzero flush interval means not streaming, even when enabled.
    return enabled && flushInterval == 0;
  }

  public String getRequestId() {
    return requestId;
  }

  protected void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public int getChunkNumber() {
    return chunkNumber;
  }

  protected void setChunkNumber(int chunkNumber) {
    this.chunkNumber = chunkNumber;
  }

  protected void applySetting(int flushExpiration) {
    this.flushExpiration = flushExpiration;
  }

  protected void applySetting(boolean flushEnabled) {
    this.flushEnabled = flushEnabled;
  }

  protected void setFlushInterval(int interval) {
    this.flushInterval = interval;
  }

  protected void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  protected void setOffset(int offset) {
    this.offset = offset;
  }

  protected void writeData(byte[] data, int off, int length) {
    // Only the given range is sent, copied out, so the caller may reuse its array afterwards.
    sendBuffer(Arrays.copyOfRange(data, off, off + length));
  }

  protected void sendBuffer(byte[] data) {
    try {
      if (out != null) {
        out.write(data);
        // Each write is flushed so the data leaves at once.
        out.flush();
        // The offset counts only bytes written without error; with no stream it does not move.
        offset += data.length;
      }
    } catch (IOException e) {
      // A failed write is reported through onError with code 105, not thrown.
      onError(105, StringUtil.describe(e));
    }
  }

  public abstract void onStatus(int code, String message);

  public abstract void onData(byte[] data, boolean isComplete);

  public abstract void onError(int code, String message);

  /** Sends the data held back. */
  public abstract void flushPending();
}
