package LorraRex;

/**
 * An entry of an archive read by ZipArchiveBase: its name, its content and the entry it was read
 * from, which keeps its other attributes (time, method, comment, extra fields).
 */
public class ZipEntry {
  String name;
  byte[] data;
  /**
   * This entry is what put copies the name, time, comment, extra and stored method from.
   */
  java.util.zip.ZipEntry attributes;

  public String getName() {
    return name;
  }

  /** The content as UTF-8 text. */
  public String getContent() {
    return StringUtil.bytesToString(data);
  }

  public java.util.zip.ZipEntry getAttributes() {
    return attributes;
  }
}
