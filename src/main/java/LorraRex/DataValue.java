package LorraRex;

/**
 * Marker of values carried in the SQL tree.
 */
public interface DataValue {
}
