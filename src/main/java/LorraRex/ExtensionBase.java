package LorraRex;

/**
 * Marker of extensions.
 */
public interface ExtensionBase {
}
