/*
 * Downloads a feed from the configured URL and streams each response line into a FeedParser bound
 * to the calling context. If the context holds a custom row for this URL whose method is POST or
 * PUT, the request uses that method and sends a body built from the root context; otherwise the
 * connection is simply read. Every failure, including an error the parser reports after reading,
 * surfaces as one ProcessingException coded rsb:remote_feed_call that names the URL.
 */
package LorraRex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a feed from a given url and passes each line of the response to a
 * feed parser.
 */
public class RemoteFeedConnector implements Operation {

  private String pathSuffix = "";

  private FeedParser feedReader = null;

  private String url = "";

  private URLConnection connection = null;

  public RemoteFeedConnector(String url) {
    this.url = url;
  }

  private void writeRequestBody(BaseContext globals) throws Exception {
    this.connection.setDoOutput(true);
    OutputStreamWriter outStreamWriter = new OutputStreamWriter(this.connection.getOutputStream());
    outStreamWriter.write(FeedUtil.toRequestBody(globals));
    outStreamWriter.close();
  }

  @Override
  public void execute(ContextHolder context, boolean doCommit) throws ProcessingException {
    // pathSuffix is appended as is; with its initial empty value the feed URL equals the
    // constructor's url.
    String feedUrl = this.url + this.pathSuffix;

    try {

      // Check If data is provided by custom connector
      CustomHttpRow existingCustomHttpRow = context.customRows.get(FeedUtil.toKey(feedUrl));

      // A new connection and parser are created on each call, so these fields reflect only the
      // latest execution.
      this.connection = new URL(feedUrl).openConnection();
      this.feedReader = new FeedParser(context);
      BaseContext globals = context.getRootItem();

      // Check For httpMethod type
      if (existingCustomHttpRow != null && existingCustomHttpRow.method != null) {
        // The cast requires an HTTP connection; any other kind throws here and is rewrapped by the
        // generic catch. The method must be set before writeRequestBody opens the output stream,
        // since HttpURLConnection rejects method changes once connected.
        if ("POST".equals(existingCustomHttpRow.method) || "PUT".equals(existingCustomHttpRow.method)) {
          ((HttpURLConnection) this.connection).setRequestMethod(existingCustomHttpRow.method);
          this.writeRequestBody(globals);
        }
      }

      try (BufferedReader br =
          new BufferedReader(new InputStreamReader(
              this.connection.getInputStream(), "UTF-8"))) {

        String inputLine = "";
        while ((inputLine = br.readLine()) != null) {
          this.feedReader.parseLine(inputLine);
        }
      }

      // Parser errors are raised only after the whole body has been read, and the catch just below
      // replaces the parser's code with rsb:remote_feed_call while keeping its message in the
      // text.
      if (this.feedReader.getErrorCode() != null)
        throw new ProcessingException(
            this.feedReader.getErrorCode(),
            this.feedReader.getErrorMessage());
    } catch (ProcessingException se) {
      throw new ProcessingException(
          "rsb:remote_feed_call",
          "Failed to get the feed '" + feedUrl
              + "' because of the following error. " + se.getMessage());
    } catch (Exception fe) {
      throw new ProcessingException(
          "rsb:remote_feed_call",
          "Failed to get the feed '" + feedUrl
              + "' because of the following error. " + fe.getMessage());
    }
  }

}
