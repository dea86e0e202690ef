package LorraRex;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * One exchange of an HTTP request: the body sent, and the status and headers of the answer.
 */
public class HttpConnection {
  /**
   * The request is kept for the whole exchange; the executor reads its URL, headers and options
   * from it.
   */
  final HttpRequest request;
  byte[] requestBody;
  int status;
  String statusText;
  final HashMap<String, String> responseHeaders = new HashMap<String, String>();
  HttpURLConnection open;

  public HttpConnection(HttpRequest request) {
    this.request = request;
    // With no body on the request, requestBody stays null and the executor sends no body.
    if (request.body != null) {
      setBody(request.body);
    }
  }

  public void setBody(String body) {
    // A null body clears any body set before.
    this.requestBody = body == null ? null : StringUtil.toBytes(body);
  }

  public void setRequestBody(byte[] body) {
    this.requestBody = body;
  }

  public int getStatus() {
    return status;
  }

  public String getStatusText() {
    return statusText;
  }

  /** The headers of the answer, by lower-case name. */
  public Map getResponseHeaders() {
    return responseHeaders;
  }

  public void close() {
    if (open != null) {
      open.disconnect();
      // Cleared so that a second close() does nothing.
      open = null;
    }
  }
}
