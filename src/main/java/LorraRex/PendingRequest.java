package LorraRex;

/**
 * A request waiting in a group.
 */
public class PendingRequest {
}
