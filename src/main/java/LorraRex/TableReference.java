package LorraRex;

/**
 * Marker of what a table name resolves to.
 */
public interface TableReference {
}
