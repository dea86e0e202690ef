package LorraRex;

import java.net.InetAddress;
import java.util.UUID;

/**
 * A short identity of the machine the engine runs on.
 */
public class NodeIdentity {
  public static String getNodeId() {
    try {
      // Null when the local host name cannot be found.
      return fromInstanceId(InetAddress.getLocalHost().getHostName());
    } catch (Exception e) {
      return null;
    }
  }

  /** The same identity every time for the same name. */
  public static String fromInstanceId(String id) {
    // The first 8 hex digits of a name-based (MD5) UUID, in upper case.
    return UUID.nameUUIDFromBytes(StringUtil.toBytes(id)).toString().substring(0, 8).toUpperCase();
  }
}
