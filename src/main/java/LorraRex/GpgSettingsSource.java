/*
 * Marks GPG settings sources as MetadataWriter types, adding no members.
 */
package LorraRex;

public interface GpgSettingsSource extends MetadataWriter {
	
}
