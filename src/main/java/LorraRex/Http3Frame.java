/*
 * Marker interface placing HTTP/3 frames under ProtocolFrame, with no members of its own.
 */
package LorraRex;

public interface Http3Frame extends ProtocolFrame {
}
