package LorraRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Reads a zip archive (a file path, bytes, or the payload of an HTTP/3 frame) into its entries and
 * writes it again entry by entry; a subclass may write an entry with other content. While it
 * writes, the component is busy (state 2).
 */
public abstract class ZipArchiveBase {
  /** The directory of the archive read: where each entry's data starts and how long it is. */
  public class Directory {
    public long getOffset(int index) {
      // Offsets are running sums of the uncompressed data lengths of the entries before, not file
      // positions; entries of 10 and 25 bytes get offsets 0 and 10.
      return offsets.get(index);
    }

    public ZipEntryHeader getHeader(int index) {
      // The size is the length of the data held, so it shows replaced or uncompressed bytes, never
      // the stored size.
      return new ZipEntryHeader(((ZipEntry) entries.get(index)).data.length);
    }
  }

  /** The size of an entry's data. */
  public static class ZipEntryHeader {
    private final long size;

    ZipEntryHeader(long size) {
      this.size = size;
    }

    public long getSize() {
      return size;
    }
  }

  private final Object source;
  /**
   * One charset decodes and encodes entry names, and writeData uses it to encode text.
   */
  private Charset encoding = Charset.forName("UTF-8");
  protected Http3Frame frame;
  protected int state;
  protected Vector entries = new Vector();
  protected boolean rawMode;
  protected Directory directory = new Directory();
  private final Vector<Long> offsets = new Vector<Long>();
  private ZipOutputStream target;

  public ZipArchiveBase(Object source, Object charset) {
    this.source = source;
    if (charset != null) {
      // The charset is named by its toString, and an unknown name throws.
      encoding = Charset.forName(charset.toString());
    }
  }

  public void setEncoding(String encoding) {
    this.encoding = Charset.forName(encoding);
  }

  /** Keeps every entry as it is when the archive is written. */
  public void setRawMode(boolean rawMode) {
    this.rawMode = rawMode;
  }

  protected void raiseError(int code, String message) {
    throw new ArchiveException(code, message);
  }

  /** The text of a manifest: empty for null, with CRLF line ends and a final line end. */
  protected String normalize(String text) {
    if (text == null || text.isEmpty()) {
      return "";
    }
    // CRLF is collapsed first so it is not doubled; "a\r\nb\rc" becomes "a\r\nb\r\nc\r\n".
    String t = text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n");
    return t.endsWith("\r\n") ? t : t + "\r\n";
  }

  /** Adds an entry to fill to the entries. */
  protected abstract void createEntry();

  private InputStream open() throws IOException {
    if (frame != null) {
      // A set frame takes precedence over the source given to the constructor.
      return new ByteArrayInputStream(((Http3FrameBase) frame).payload);
    }
    if (source instanceof byte[]) {
      return new ByteArrayInputStream((byte[]) source);
    }
    // Any source that is not bytes is read as a path from its toString.
    return Files.newInputStream(Path.of(source.toString()));
  }

  /** Reads the entries of the archive. */
  public void findManifest() {
    // Both lists are cleared together so a second read replaces the first and offsets stay
    // parallel to entries.
    entries.clear();
    offsets.clear();
    try (ZipInputStream in = new ZipInputStream(open(), encoding)) {
      long offset = 0;
      for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
        // createEntry must append exactly one ZipEntry, because the next line takes the last
        // element.
        createEntry();
        ZipEntry entry = (ZipEntry) entries.lastElement();
        entry.name = e.getName();
        entry.data = in.readAllBytes();
        entry.attributes = e;
        offsets.add(offset);
        offset += entry.data.length;
      }
    } catch (IOException e) {
      handleError(e);
    }
  }

  /** Writes the archive, read with findManifest, to a file or, for null, gives its bytes. */
  public byte[] write(String path) {
    if (state == 2) {
      raiseError(125, "Component is busy.");
    }
    // The flag goes up before any output is opened, so a nested write or reset from writeEntry
    // fails with 125.
    state = 2;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // With a file path the buffer stays unused, and the returned array is empty.
    try (OutputStream out = path == null ? bytes : new FileOutputStream(path); ZipOutputStream zip = new ZipOutputStream(out, encoding)) {
      target = zip;
      for (int i = 0; i < entries.size(); i++) {
        writeEntry(i);
      }
    } catch (IOException e) {
      handleError(e);
    } finally {
      // The state is cleared in finally so an error raised through handleError does not leave the
      // component busy.
      target = null;
      state = 0;
    }
    return bytes.toByteArray();
  }

  /** Writes the entry as it was read. */
  protected void writeEntry(int index) {
    ZipEntry entry = (ZipEntry) entries.get(index);
    try {
      put(entry.attributes, entry.data);
    } catch (IOException e) {
      handleError(e);
    }
  }

  /** Writes entry index with the new content in place of its content. */
  protected void writeData(String content, String newContent, long offset, long size, int index, java.util.zip.ZipEntry attributes) throws IOException {
    // Only the new content and the attributes are used here; the text is encoded with the archive
    // encoding.
    put(attributes, newContent.getBytes(encoding));
  }

  private void put(java.util.zip.ZipEntry attributes, byte[] data) throws IOException {
    // A new entry is built so sizes and CRC come from the data written, not from the entry read. A
    // deflated entry keeps the stream's default method.
    java.util.zip.ZipEntry e = new java.util.zip.ZipEntry(attributes.getName());
    e.setTime(attributes.getTime());
    e.setComment(attributes.getComment());
    e.setExtra(attributes.getExtra());
    // Without the CRC and both sizes, ZipOutputStream rejects a stored entry at putNextEntry.
    if (attributes.getMethod() == java.util.zip.ZipEntry.STORED) {
      // A stored entry is written as it is: its sizes and CRC come first.
      CRC32 crc = new CRC32();
      crc.update(data);
      e.setMethod(java.util.zip.ZipEntry.STORED);
      e.setSize(data.length);
      e.setCompressedSize(data.length);
      e.setCrc(crc.getValue());
    }
    target.putNextEntry(e);
    target.write(data);
    target.closeEntry();
  }

  protected void handleError(IOException e) {
    raiseError(101, "Cannot process the archive: " + StringUtil.describe(e));
  }

  public void reset() {
    if (state == 2) {
      raiseError(125, "Component is busy.");
    }
    entries.clear();
    offsets.clear();
    // The encoding, frame and source are kept, so findManifest can read the same archive again.
    rawMode = false;
  }
}
