/*
 * Declares the write-only output operations, from single lines, tags and values to columns, blobs
 * and formatted records, that an extension of BaseSink must provide; no implementation or required
 * order of calls is defined here.
 */
package LorraRex;

/**
 * Write-only interface for emitting output piece by piece.
 */
public interface RecordWriter extends BaseSink {
  void writeLine(int indent, String str);

  void writeNamedLine(String name, int indent, String str);

  void writeTag(int indent, String str);

  void writeValue(int indent, String str);

  void writeString(String str);

  void writeBytes(String item, byte[] bytes, boolean nl);

  void writeSeparator(String str);

  void writeColumn(String item, String str, String str2, int n, String str3, int n2, boolean[] flags);

  void writeBlob(String str, String str2, byte[] bytes, boolean[] flags);

  void writeBlobRecord(String str, String str2, byte[] bytes);

  void writeEnd(String str);

  void writeFormatted(String str, int n, int n2, int n3, int n4, int n5, int n6, int n7, boolean[] flags);

  void writeFooter(String str);
}
