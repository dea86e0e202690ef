/*
 * Adds no members to ExtensionBase; implementing it only gives a class this type.
 */
package LorraRex;

public interface ExtensionContract extends ExtensionBase {
	
}
