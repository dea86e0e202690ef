package LorraRex;

import java.sql.Driver;
import java.util.Properties;

/**
 * What a connection keeps of how it was opened: the driver, the caller's normalised Properties
 * and the full URL.
 */
public class ConnectionHandler {
  private Driver driver;
  private Properties properties;
  private String url;

  /**
   * The driver and its properties are set together, so they always belong to the same connection.
   */
  public void setDriver(Driver driver, Properties properties) {
    this.driver = driver;
    this.properties = properties;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}

