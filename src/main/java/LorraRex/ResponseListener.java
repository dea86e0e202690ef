/*
 * Callbacks for status responses, query data and warning messages.
 */
package LorraRex;

public interface ResponseListener {

    void onStatus(int code, String response);
    void onQuery(String apiTable, String wrapTable, String wrapColumn, String[] batchData);
    void onWarning(String message);
}
