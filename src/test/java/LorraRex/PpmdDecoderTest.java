package LorraRex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PPMd streams written by Debian's 7-Zip (7zz) into zip files, decoded back. */
class PpmdDecoderTest {
  @TempDir
  Path dir;

  /** The method-98 stream of a one-entry zip that 7zz writes from data given on stdin. */
  private byte[] compress(byte[] data, int order, int level) throws Exception {
    Path in = dir.resolve("in"), zip = dir.resolve("out.zip");
    Files.write(in, data);
    Files.deleteIfExists(zip);
    // -mmem=1m sets the model memory, -mo the model order and -mx the level; -sidata stores stdin
    // as one entry named "data".
    Process p = new ProcessBuilder("7zz", "a", "-tzip", "-mm=PPMd", "-mmem=1m", "-mo=" + order,
        "-mx=" + level, "-sidata", zip.toString())
        .redirectInput(in.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, p.waitFor());
    byte[] z = Files.readAllBytes(zip);
    // Byte 8 of the local file header is the low byte of the compression method, and 98 is PPMd in
    // the zip format.
    assertEquals(98, z[8]);
    // The local header is 30 bytes, followed by the name (length at 26) and the extra field
    // (length at 28); the stream starts after both.
    int start = 30 + u16(z, 26) + u16(z, 28);
    // Compressed size from the local header; 0xFFFFFFFF there means the real size is in the zip64
    // extra field.
    long size = u32(z, 18);
    if (size == 0xFFFFFFFFL) {
      // The zip64 extra field holds the sizes: uncompressed, then compressed.
      int extra = 30 + u16(z, 26);
      // Extra-field records are (id, size, data); skip records until header id 1, the zip64
      // record.
      while (u16(z, extra) != 1) {
        extra += 4 + u16(z, extra + 2);
      }
      // The zip64 data starts at +4 with the 8-byte uncompressed size, so the compressed size
      // starts at +12; only its low 32 bits are read.
      size = u32(z, extra + 12);
    }
    return Arrays.copyOfRange(z, start, start + (int) size);
  }

  private static int u16(byte[] b, int o) {
    // Zip integers are little-endian: 0x34, 0x12 reads as 0x1234.
    return (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8;
  }

  private static long u32(byte[] b, int o) {
    // Widen to long before the shift so a high half of 0x8000 or more does not make the int
    // negative.
    return u16(b, o) | (long) u16(b, o + 2) << 16;
  }

  private static byte[] decode(byte[] stream, int piece) throws Exception {
    // The 256 MB limit is far above the 1 MB the streams ask for, so the limit never trips here.
    PpmdDecoder decoder = new PpmdDecoder(256L << 20);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // With piece equal to the stream length the decoder gets it in one call; with 5, headers and
    // symbols are split across calls.
    for (int i = 0; i < stream.length; i += piece) {
      out.write(decoder.write(stream, i, Math.min(piece, stream.length - i)));
    }
    // close returns whatever output is still held back after the last write.
    out.write(decoder.close());
    return out.toByteArray();
  }

  /** Text of random words: 150 KB, enough to fill the model memory of 1 MB at order 16. */
  private static byte[] text() {
    // Fixed seed, so each run compresses the same text.
    Random random = new Random(7);
    StringBuilder sb = new StringBuilder();
    while (sb.length() < 150_000) {
      int n = 1 + random.nextInt(9);
      for (int i = 0; i < n; i++) {
        sb.append((char) ('a' + random.nextInt(26)));
      }
      sb.append(random.nextInt(12) == 0 ? ".\n" : " ");
    }
    return sb.toString().getBytes(StandardCharsets.US_ASCII);
  }

  @Test
  void decodesWhatTheEncoderWrote() throws Exception {
    byte[] text = text();
    Random random = new Random(11);
    byte[] binary = new byte[100_000];
    for (int i = 0; i < binary.length; i++) {
      // ANDing two random bytes leaves each bit set a quarter of the time; every 64th byte also
      // gets 0x80.
      binary[i] = (byte) (random.nextInt(256) & random.nextInt(256) | (i % 64 == 0 ? 0x80 : 0));
    }
    // Level 9 writes restoration method 1 (cut off), lower levels method 0 (restart); each input
    // fills the model memory once at least.
    Object[][] cases = {
      {text, 16, 9}, {text, 16, 5}, {binary, 16, 9}, {new byte[0], 4, 5}
    };
    for (Object[] c : cases) {
      byte[] data = (byte[]) c[0];
      byte[] stream = compress(data, (int) c[1], (int) c[2]);
      // The low 4 bits of the first 16-bit word hold order - 1 and bits 12 to 15 the restoration
      // method; order 16 at level 9 gives 15 | 0x1000 = 0x100F.
      assertEquals((int) c[1] - 1 | ((int) c[2] == 9 ? 0x1000 : 0), u16(stream, 0) & 0xF00F);
      assertArrayEquals(data, decode(stream, stream.length));
      assertArrayEquals(data, decode(stream, 5));
    }
  }

  @Test
  void reportsBadAndTruncatedStreams() throws Exception {
    // Order 1 is out of range.
    DecoderException bad = assertThrows(DecoderException.class,
        () -> decode(new byte[] {0x00, 0x00, 1, 2, 3, 4}, 6));
    assertEquals(101, bad.getCode());
    // 4 MB of model memory over a limit of 1 MB.
    DecoderException memory = assertThrows(DecoderException.class,
        () -> new PpmdDecoder(1L << 20).write(new byte[] {0x35, 0x00}, 0, 2));
    assertEquals(153, memory.getCode());

    byte[] stream = compress("a short text, a short text, a short text".getBytes(StandardCharsets.US_ASCII), 6, 5);
    // One byte cuts into the header; length - 1 drops only the final byte. Both must report
    // truncation.
    for (int length : new int[] {1, stream.length - 1}) {
      DecoderException truncated = assertThrows(DecoderException.class,
          () -> decode(Arrays.copyOf(stream, length), 3));
      assertEquals(130, truncated.getCode());
    }
  }
}
