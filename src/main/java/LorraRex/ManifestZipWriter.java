/*
 * Keeps a manifest text alongside a zip archive handled by the base class. After the base class
 * reads the entries, findManifest copies the content of the META-INF/MANIFEST.MF entry into the
 * manifest field. The name match ignores case and accepts a leading slash. When writing that same
 * entry, writeEntry puts this text in place of the stored content, unless rawMode is set or the
 * text is empty. setManifest reports busy while state is 2, and reset clears the text and restores
 * UTF-8.
 */
package LorraRex;

import java.io.IOException;

public class ManifestZipWriter extends ZipArchiveBase {
	private byte[] magic;
	private String manifest = "";

	private void initMagic() {
		magic = new byte[4];
		magic[0] = -2;
		magic[1] = -54;
		magic[2] = 0;
		magic[3] = 0;
	}

	public ManifestZipWriter(Object src, Object charset) {
		super(src, charset);
		initMagic();
		setEncoding("UTF-8");
		if (src instanceof Http3Frame) {
			frame = (Http3Frame) src;
		}
	}

	public String getManifest() {
		return manifest;
	}

	/**
	 * Reports error 125 while state is 2 and stores the normalized value.
	 */
	public void setManifest(String value) throws ArchiveException {
		if (state == 2) {
			raiseError(125, "Component is busy.");
		}
		manifest = normalize(value);
	}

	@Override
	protected void createEntry() {
		entries.add(new ZipEntry());
	}

	@Override
	public void findManifest() throws ArchiveException {
		super.findManifest();
		// Cleared first, so an archive with no manifest entry ends with an empty string rather
		// than the text from an earlier archive.
		manifest = "";
		for (int i = 0; i < entries.size(); i++) {
			String name = ((ZipEntry) entries.elementAt(i)).getName().toUpperCase();
			if (name.equals("META-INF/MANIFEST.MF") || name.equals("/META-INF/MANIFEST.MF")) {
				manifest = ((ZipEntry) entries.elementAt(i)).getContent();
				// The first matching entry wins; later entries with the same name are not read.
				break;
			}
		}
	}

	@Override
	protected void writeEntry(int index) throws ArchiveException {
		String name = ((ZipEntry) entries.elementAt(index)).getName().toUpperCase();
		// The replacement is used only for the manifest entry when the held text is non-empty and
		// rawMode is off; every other entry is written by the base class.
		if (((name.equals("META-INF/MANIFEST.MF") || name.equals("/META-INF/MANIFEST.MF")) && !manifest.equals("")) && !rawMode) {
			try {
				writeData(((ZipEntry) entries.elementAt(index)).getContent(), manifest, directory.getOffset(index), directory.getHeader(index).getSize(),
						index, ((ZipEntry) entries.elementAt(index)).getAttributes());
			} catch (IOException e) {
				handleError(e);
			}
		} else {
			super.writeEntry(index);
		}
	}

	@Override
	public void reset() throws ArchiveException {
		super.reset();
		setManifest("");
		setEncoding("UTF-8");
	}

}
