package LorraRex;

/**
 * Marker of sources of rows in a statement.
 */
public interface SourceNode {
}
