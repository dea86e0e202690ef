package LorraRex;

/**
 * Marker of data sources.
 */
public interface DataSource {
}
