/*
 * Marker interface that adds nothing to CommandBase.
 */
package LorraRex;

public interface CommandContract extends CommandBase {
}
