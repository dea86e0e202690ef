package LorraRex;

/**
 * A text value that is built up, read and cleared.
 */
public class TextBuffer {
  private final StringBuilder text = new StringBuilder();

  public String getText() {
    return text.toString();
  }

  public void clear() {
    text.setLength(0);
  }
}
