package LorraRex;

/**
 * Marker of protocol frames.
 */
public interface ProtocolFrame {
}
