package LorraRex;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The EC2 instance the engine runs on, read from the instance metadata service (the system
 * property ec2.metadata.url gives its address); null off EC2.
 */
public class Ec2Metadata {
  /**
   * Any failure, including a timeout or a non-200 answer, gives null rather than an error.
   */
  public static String getInstanceId() {
    try {
      String base = System.getProperty("ec2.metadata.url", "http://169.254.169.254/latest/meta-data/");
      HttpURLConnection c = (HttpURLConnection) new URL(base + "instance-id").openConnection();
      // Short timeouts bound the wait when the metadata service does not answer.
      c.setConnectTimeout(300);
      c.setReadTimeout(300);
      try (InputStream in = c.getInputStream()) {
        return c.getResponseCode() == 200 ? StringUtil.bytesToString(in.readAllBytes()).trim() : null;
      }
    } catch (Exception e) {
      return null;
    }
  }
}
