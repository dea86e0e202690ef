package LorraRex;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An HTTP request to make: address, method, headers and body, where the rows of its JSON answer
 * are (the result path), and the connection whose settings (timeout, proxy) apply.
 */
public class HttpRequest {
  final Object owner;
  String url;
  /**
   * Default method. setMethod upper-cases every value given later.
   */
  String method = "GET";
  String contentType;
  /**
   * While this contains "json", the executor returns error bodies instead of throwing.
   */
  String accept = "application/json";
  String body;
  String resultPath;
  /**
   * Used only when the executor is streaming and the status is below 400.
   */
  OutputStream outputStream;
  Object options;
  /**
   * Insertion-ordered, so headers are set in the order they were added. A repeated name keeps its
   * latest value.
   */
  final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
  final List<StreamOption> streamOptions = new ArrayList<StreamOption>();

  /** owner: the connection (ConnectionInfo) whose timeout and proxy settings apply, if any. */
  public HttpRequest(Object owner, Object parameters) {
    this.owner = owner;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setMethod(String method) {
    // A null method resets the request to GET.
    this.method = method == null ? "GET" : method.toUpperCase();
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setAccept(String accept) {
    this.accept = accept;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setOutputStream(OutputStream out) {
    this.outputStream = out;
  }

  public void setAuthorization(String authorization) {
    // Replaces any Authorization header set before.
    headers.put("Authorization", authorization);
  }

  public void setResultPath(String path) {
    this.resultPath = path;
  }

  public void setOptions(Object options) {
    this.options = options;
  }

  public void addOption(StreamOption option) {
    streamOptions.add(option);
  }
}
