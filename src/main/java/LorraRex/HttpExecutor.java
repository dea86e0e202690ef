package LorraRex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Sends HTTP requests with the JDK. The owning connection's Timeout (seconds) applies, and its
 * proxy settings: ProxyServer/ProxyPort with ProxyUser/ProxyPassword (Basic), or a firewall
 * (FirewallType TUNNEL, SOCKS4 or SOCKS5 with FirewallServer/FirewallPort/FirewallUser/
 * FirewallPassword). PATCH, which the JDK does not
 * send, goes as POST with X-HTTP-Method-Override: PATCH. The answer's body is returned whatever its
 * status when the request accepts JSON, whose error document its caller reads; to another request
 * an error status is an error with the service's message. The status is on the HttpConnection.
 * With the system property azure.devops.url set, a request to the service's hosts
 * (https://dev.azure.com and its sub-hosts) goes to that address, its path unchanged.
 */
public class HttpExecutor {
  private boolean streaming;

  public void setStreaming(boolean streaming) {
    this.streaming = streaming;
  }

  public String execute(HttpConnection connection, String method) throws ProcessingException {
    return StringUtil.bytesToString(executeBytes(connection, method));
  }

  public byte[] executeBytes(HttpConnection connection, String method) throws ProcessingException {
    HttpRequest request = connection.request;
    ConnectionInfo owner = request.owner instanceof ConnectionInfo ? (ConnectionInfo) request.owner : null;
    // The argument overrides the request's own method. It is upper-cased so that "patch" still
    // meets the PATCH check below.
    String verb = (method == null ? request.method : method).toUpperCase();
    try {
      ProxySettings proxy = proxySettings(owner);
      String host = System.getProperty("azure.devops.url");
      URL url = new URL(host == null ? request.url
          : request.url.replaceFirst("^https://([\\w-]+\\.)?dev\\.azure\\.com(?=/|$)", Matcher.quoteReplacement(host.replaceAll("/+$", ""))));
      // Proxy types 2 and 3 (SOCKS4 and SOCKS5) use a SOCKS proxy; type 1 (TUNNEL or ProxyServer)
      // uses an HTTP proxy.
      HttpURLConnection c = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(new Proxy(
          proxy.getType() >= 2 ? Proxy.Type.SOCKS : Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort()))));
      // Stored before anything is sent, so close() can disconnect it even after a failure.
      connection.open = c;
      // The Timeout setting is in seconds and falls back to 60. The same value serves as both the
      // connect and the read timeout.
      int timeout = owner == null ? 60 : StringUtil.toInt(owner.getProperty("Timeout"), 60);
      c.setConnectTimeout(timeout * 1000);
      c.setReadTimeout(timeout * 1000);
      if (proxy != null && !proxy.getAuthorization().isEmpty()) {
        c.setRequestProperty("Proxy-Authorization", "Basic " + proxy.getAuthorization());
      }
      // HttpURLConnection rejects PATCH in setRequestMethod, so it is tunnelled through POST.
      if (verb.equals("PATCH")) {
        c.setRequestMethod("POST");
        c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
      } else {
        c.setRequestMethod(verb);
      }
      // Set before the request's own headers, so an Accept header among them replaces this one.
      c.setRequestProperty("Accept", request.accept);
      for (Map.Entry<String, String> h : request.headers.entrySet()) {
        c.setRequestProperty(h.getKey(), h.getValue());
      }
      // An empty body counts as none: nothing is written and no Content-Type is sent.
      if (connection.requestBody != null && connection.requestBody.length > 0) {
        c.setDoOutput(true);
        // Set after the request's headers, so this value overrides any Content-Type header among
        // them.
        c.setRequestProperty("Content-Type", request.contentType == null ? "application/json" : request.contentType);
        try (OutputStream out = c.getOutputStream()) {
          out.write(connection.requestBody);
        }
      }
      // This call sends the request. A failure here surfaces as an IOException and is marked
      // retryable below.
      connection.status = c.getResponseCode();
      connection.statusText = c.getResponseMessage();
      // The JDK reports the status line under a null key, which is skipped here. Only the first
      // value of a repeated header is kept, under its lower-cased name.
      for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
        if (h.getKey() != null && !h.getValue().isEmpty()) {
          connection.responseHeaders.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
      }
      // getInputStream throws on an error status, so the error stream is read instead. It may be
      // null, which leaves the body empty.
      InputStream in = connection.status >= 400 ? c.getErrorStream() : c.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null) {
        try (InputStream i = in) {
          // Only a successful body is streamed, and then the returned bytes are empty. Error
          // bodies always stay in memory so they can be reported.
          i.transferTo(streaming && request.outputStream != null && connection.status < 400 ? request.outputStream : body);
        }
      }
      // When the request accepts JSON, the error body is returned for the caller to read, and only
      // the status on the connection marks the failure.
      if (connection.status >= 400 && !request.accept.contains("json")) {
        throw error(connection, StringUtil.bytesToString(body.toByteArray()), new String[]{"/json/message"}, new String[]{"/json/errorCode"});
      }
      return body.toByteArray();
    } catch (IOException e) {
      // Every I/O failure, timeouts included, is treated as worth retrying.
      throw new ProcessingException("http", "The request to " + request.url + " failed: " + StringUtil.describe(e), e).setRetryable(true);
    }
  }

  /**
   * The error of an answer with an error status: its status and reason with the message read at
   * the first of the message paths its body has, and the code at the code paths (else the
   * status); 401 and 403 are not worth trying again.
   */
  static ProcessingException error(HttpConnection c, String body, String[] messagePaths, String[] codePaths) {
    ResponseParser parser = new ResponseParser();
    String message = parser.readFirst(body, messagePaths);
    // A bad credential stays bad, so 401 and 403 are not retried. Example: 404 Not Found with
    // message "x" and no code gives code "404" and text "404 Not Found: x".
    boolean auth = c.getStatus() == 401 || c.getStatus() == 403;
    return new ProcessingException(StringUtil.defaultIfEmpty(parser.readFirst(body, codePaths), String.valueOf(c.getStatus())),
        c.getStatus() + " " + StringUtil.defaultIfEmpty(c.getStatusText(), "") + (message == null ? "" : ": " + message)).setRetryable(!auth);
  }

  /** The proxy the connection's properties name, or null for a direct connection. */
  private static ProxySettings proxySettings(ConnectionInfo owner) {
    if (owner == null) {
      return null;
    }
    ProxySettings proxy = new ProxySettings();
    String firewall = owner.getProperty("FirewallType");
    // A firewall with a server takes precedence over ProxyServer. An empty firewall type, NONE, or
    // no server falls through.
    if (!StringUtil.isNullOrEmpty(firewall) && !firewall.equalsIgnoreCase("NONE") && !StringUtil.isNullOrEmpty(owner.getProperty("FirewallServer"))) {
      // Any firewall type other than TUNNEL or SOCKS4 is treated as 3 (SOCKS5).
      int type = firewall.equalsIgnoreCase("TUNNEL") ? 1 : firewall.equalsIgnoreCase("SOCKS4") ? 2 : 3;
      // An unset FirewallPort gives port 0.
      proxy.setPort(StringUtil.toInt(owner.getProperty("FirewallPort"), 0));
      proxy.setType(type);
      proxy.setHost(owner.getProperty("FirewallServer"));
      proxy.setUser(owner.getProperty("FirewallUser"));
      proxy.setPassword(owner.getProperty("FirewallPassword"));
      return proxy;
    }
    if (!StringUtil.isNullOrEmpty(owner.getProperty("ProxyServer"))) {
      // ProxyPort falls back to 80.
      proxy.setPort(StringUtil.toInt(owner.getProperty("ProxyPort"), 80));
      proxy.setType(1);
      proxy.setHost(owner.getProperty("ProxyServer"));
      proxy.setUser(owner.getProperty("ProxyUser"));
      proxy.setPassword(owner.getProperty("ProxyPassword"));
      return proxy;
    }
    return null;
  }
}
