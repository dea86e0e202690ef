package LorraRex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A decoder fed compressed data in pieces of any size: write gives the bytes decoded so far, and
 * close, after the last piece, the rest. A subclass decodes as far as the input allows in decode,
 * which returns false when it needs more input, and may change its state in finish.
 */
public abstract class CompressionDecoder {
  /** The compressed bytes waiting, read a few bits at a time. */
  public static class BitInput {
    private byte[] data = new byte[0];
    private int position;
    private int bitPosition;
    private boolean ended;

    void feed(byte[] bytes, int offset, int length) {
      // Consumed bytes are dropped before the new piece is added; a partly read byte stays, and
      // bitPosition is kept.
      byte[] rest = Arrays.copyOfRange(data, position, data.length);
      data = Arrays.copyOf(rest, rest.length + length);
      System.arraycopy(bytes, offset, data, rest.length, length);
      position = 0;
    }

    /** The next n bits (up to 24), least significant first; -1 when not that many are here yet. */
    public int readBits(int n) {
      // long arithmetic avoids overflow; for example, 2 bytes left with 3 bits already read hold
      // 13 bits.
      if ((long) (data.length - position) * 8 - bitPosition < n) {
        return -1;
      }
      int value = 0;
      for (int i = 0; i < n; i++) {
        // Bits are taken from the low end of each byte first.
        value |= ((data[position] >> bitPosition) & 1) << i;
        if (++bitPosition == 8) {
          bitPosition = 0;
          position++;
        }
      }
      return value;
    }

    /** How many whole bytes are waiting. */
    public int available() {
      // A partly read byte does not count as whole.
      return data.length - position - (bitPosition > 0 ? 1 : 0);
    }

    /** Whether the last piece has come. */
    public boolean isEnded() {
      return ended;
    }
  }

  protected int state;
  protected final BitInput input = new BitInput();
  protected final ByteArrayOutputStream output = new ByteArrayOutputStream();

  protected abstract boolean decode();

  public void finish() {
  }

  /** Decodes a piece of compressed data and gives the bytes decoded so far. */
  public byte[] write(byte[] data, int offset, int length) {
    input.feed(data, offset, length);
    // decode returns false when the input runs out, which ends the loop.
    while (decode()) {
      // on until more input is needed
    }
    byte[] out = output.toByteArray();
    // Reset so that each call returns only the bytes decoded since the last call.
    output.reset();
    return out;
  }

  /** Ends the input and gives the rest of the decoded bytes; the data must have ended. */
  public byte[] close() {
    // Set before finish and the last decode, so the subclass can tell that no more input will
    // come.
    input.ended = true;
    finish();
    while (decode()) {
      // on to the end
    }
    // A stream that is not complete when the input ends is an error.
    if (!isDone()) {
      throw new DecoderException(130, "The compressed data ended prematurely.");
    }
    byte[] out = output.toByteArray();
    output.reset();
    return out;
  }

  /** Whether the whole stream was decoded. */
  protected abstract boolean isDone();
}
