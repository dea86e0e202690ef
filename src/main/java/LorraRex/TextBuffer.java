package LorraRex;

import java.nio.charset.StandardCharsets;

/**
 * A value built up, read and cleared, as text or as bytes (each byte kept as one character).
 */
public class TextBuffer {
  private final StringBuilder text = new StringBuilder();

  public String getText() {
    return text.toString();
  }

  public void setText(String value) {
    text.setLength(0);
    text.append(value == null ? "" : value);
  }

  public void clear() {
    text.setLength(0);
  }

  public int length() {
    return text.length();
  }

  public void append(String value) {
    text.append(value);
  }

  public void append(int value) {
    text.append(value);
  }

  public void append(byte[] bytes) {
    for (byte b : bytes) {
      text.append((char) (b & 0xff));
    }
  }

  public byte[] getBytes() {
    return text.toString().getBytes(StandardCharsets.ISO_8859_1);
  }
}
