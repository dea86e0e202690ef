/*
 * Receives the outcome of a run: a status code and message, or a text or binary result labeled by
 * type, subtype and format.
 */
package LorraRex;

public interface ResultSink2 {
	void reportStatus(int code, String message);
	void reportText(String type, String subType, String format, String resultText);
	void reportData(String type, String subType, String format, byte[] resultData);
}
