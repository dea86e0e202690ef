package LorraRex;

import java.util.ArrayList;

/**
 * The result of a request in a group: its ends and the requests it led to.
 */
public class RequestResult {
  private Endpoint source;
  private Endpoint target;
  private final ArrayList<PendingRequest> items = new ArrayList<PendingRequest>();

  public void setSource(Endpoint source) {
    this.source = source;
  }

  public void setTarget(Endpoint target) {
    this.target = target;
  }

  /**
   * Items are kept in the order they are added, duplicates included.
   */
  public void addItem(PendingRequest item) {
    items.add(item);
  }
}
