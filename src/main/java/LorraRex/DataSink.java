/*
 * Receives payloads tagged with a request id and chunk number, plus text messages tagged with a
 * source id.
 */
package LorraRex;

public interface DataSink {
  public void onChunk(byte[] data, String requestId, int chunkNumber);

  public void onMessage(int sourceId, String message);
}
