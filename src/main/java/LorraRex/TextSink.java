package LorraRex;

/**
 * Receives string or long values for a numbered column; the argument order differs between the two
 * methods.
 */
public interface TextSink
{
  void writeString(int column, String value);

  void writeLongValue(long value, int column);
}
