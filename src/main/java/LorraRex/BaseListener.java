package LorraRex;

/**
 * Marker of listeners.
 */
public interface BaseListener {
}
