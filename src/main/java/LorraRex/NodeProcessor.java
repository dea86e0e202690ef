package LorraRex;

/**
 * Processes the nodes of a schema definition tree.
 */
public interface NodeProcessor {
}
