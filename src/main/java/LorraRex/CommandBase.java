package LorraRex;

/**
 * Marker of commands.
 */
public interface CommandBase {
}
