/*
 * Unit tests for standalone pieces: HTTP/3 frame and packet header encoding, rewriting the
 * manifest inside a zip archive, length-framed chunk transfer over a stream, and an int stack.
 * Each test builds objects directly and round-trips data through their write and read methods, and
 * several also check the codes their exceptions carry. The jar helper supplies in-memory archive
 * bytes to the manifest test, and Owner records delivered chunks for the chunk-transfer test.
 */
package LorraRex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ComponentsTest {
  /**
   * Lower-case hex without separators, the form the expected strings below are written in.
   */
  static String hex(byte[] b) {
    return HexFormat.of().formatHex(b);
  }

  @Test
  void http3FramesWriteAndReadTheirFields() {
    MaxPushIdFrame max = new MaxPushIdFrame();
    max.setPushId(37);
    assertEquals("0d0125", hex(max.toBytes()));
    MaxPushIdFrame read = new MaxPushIdFrame();
    read.fromBytes(HexFormat.of().parseHex("0d049d7f3e7d"));
    assertEquals("[Http3.MaxPushId] Length(4), PushId(494878333)", read.toString());

    Http3DataFrame data = new Http3DataFrame();
    data.setData(new byte[]{1, 2, 3});
    Http3DataFrame dataRead = new Http3DataFrame();
    // Round trip: bytes written by one frame are parsed by a fresh instance, and the exact
    // encoding is pinned as well.
    dataRead.fromBytes(data.toBytes());
    assertArrayEquals(new byte[]{1, 2, 3}, dataRead.getData());
    assertEquals("0003010203", hex(data.toBytes()));

    PushPromiseFrame promise = new PushPromiseFrame();
    // The input is split into three pieces so the last one can be checked as the field section on
    // its own; toBytes must give back exactly the same bytes.
    promise.fromBytes(HexFormat.of().parseHex("0508" + "7bbd" + "0001d1d7c1d5"));
    assertEquals("0001d1d7c1d5", hex(promise.getEncodedFieldSection()));
    assertTrue(promise.toString().contains("PushId(15293)"), promise.toString());
    assertArrayEquals(HexFormat.of().parseHex("05087bbd0001d1d7c1d5"), promise.toBytes());

    // The already used instance read must still throw on bad input; each of the two inputs is
    // pinned to its own code rather than to a message.
    ProxyException e = assertThrows(ProxyException.class, () -> read.fromBytes(HexFormat.of().parseHex("0002")));
    assertEquals(101, e.getCode());
    e = assertThrows(ProxyException.class, () -> read.fromBytes(HexFormat.of().parseHex("0d0540")));
    assertEquals(130, e.getCode());

    PacketHeader header = new PacketHeader();
    // A version with four distinct bytes makes the byte order visible in the expected packet, and
    // reading it back must give the same int.
    header.setVersion(0x01020304);
    byte[] packet = header.toBytes();
    assertEquals("030000000401020304", hex(packet));
    PacketHeader headerRead = new PacketHeader();
    headerRead.fromBytes(packet);
    assertEquals(0x01020304, headerRead.getVersion());
  }

  /**
   * Builds jar bytes in memory with three entries: the given manifest, a deflated text file and a
   * STORED entry. STORED entries need size and CRC set before putNextEntry, and ZipOutputStream
   * checks both against the written bytes when the entry closes.
   */
  static byte[] jar(String manifest) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
      zip.write(manifest.getBytes());
      zip.putNextEntry(new ZipEntry("a/b.txt"));
      zip.write("payload".getBytes());
      ZipEntry stored = new ZipEntry("c.bin");
      stored.setMethod(ZipEntry.STORED);
      stored.setSize(3);
      stored.setCrc(0x0854897fL);
      zip.putNextEntry(stored);
      zip.write(new byte[]{0, 1, 2});
    }
    return bytes.toByteArray();
  }

  @Test
  void manifestZipWriterReplacesTheManifestOnly(@TempDir Path dir) throws Exception {
    ManifestZipWriter w = new ManifestZipWriter(jar("Manifest-Version: 1.0\r\n"), null);
    w.findManifest();
    assertEquals("Manifest-Version: 1.0\r\n", w.getManifest());
    // The new manifest uses bare LF and has no trailing newline, yet JarFile below still parses
    // Main-Class from it.
    w.setManifest("Manifest-Version: 1.0\nMain-Class: x.Y");
    Path out = dir.resolve("out.jar");
    // After writing to a path, the other two entries must keep their content and c.bin must still
    // be STORED.
    w.write(out.toString());
    try (JarFile jar = new JarFile(out.toFile())) {
      assertEquals("x.Y", jar.getManifest().getMainAttributes().getValue("Main-Class"));
      assertEquals("payload", new String(jar.getInputStream(jar.getEntry("a/b.txt")).readAllBytes()));
      assertArrayEquals(new byte[]{0, 1, 2}, jar.getInputStream(jar.getEntry("c.bin")).readAllBytes());
      assertEquals(ZipEntry.STORED, jar.getEntry("c.bin").getMethod());
    }

    // In raw mode with a null path, write returns the archive bytes; the manifest read back from
    // them is the original CRLF text, not the one set above.
    w.setRawMode(true);
    ManifestZipWriter reread = new ManifestZipWriter(w.write(null), null);
    reread.findManifest();
    assertEquals("Manifest-Version: 1.0\r\n", reread.getManifest());

    // state is set directly to reach the condition in which setManifest is refused with code 125.
    w.state = 2;
    assertEquals(125, assertThrows(ArchiveException.class, () -> w.setManifest("x")).getCode());
    // The constructor accepts a path to a file that does not exist; the failure shows up as code
    // 101 only when findManifest runs.
    ManifestZipWriter missing = new ManifestZipWriter(dir.resolve("none.jar").toString(), null);
    assertEquals(101, assertThrows(ArchiveException.class, missing::findManifest).getCode());
  }

  /**
   * Records each delivered chunk as id:number:text and enables flushing only when interval is
   * positive, so one class serves as both sender and receiver owner.
   */
  static class Owner implements ControlOwner {
    final List<String> chunks = new ArrayList<>();
    int interval;

    public String getCurrentId() {
      return "req";
    }

    public int getCurrentChunk() {
      return 1;
    }

    public int getFlushExpiration() {
      return 0;
    }

    public boolean getFlushEnabled() {
      return interval > 0;
    }

    public int getFlushInterval() {
      return interval;
    }

    public void onChunk(byte[] data, String requestId, int chunkNumber) {
      chunks.add(requestId + ":" + chunkNumber + ":" + new String(data));
    }

    public void onMessage(int sourceId, String message) {
    }
  }

  @Test
  void bufferedControlReassemblesChunksSplitAnywhere() {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    Owner sender = new Owner();
    BufferedControl out = new BufferedControl(null, wire, sender);
    out.write("first".getBytes(), 5);
    out.write("second chunk".getBytes(), 12);
    out.write("3".getBytes(), 1);
    byte[] sent = wire.toByteArray();
    // Twelve bytes beyond the 18 payload bytes, four for each of the three writes.
    assertEquals(5 + 12 + 1 + 12, sent.length);

    Owner receiver = new Owner();
    BufferedControl in = new BufferedControl(null, null, receiver);
    // The cut points 2, 11 and 12 do not line up with the write boundaries, so onData must keep
    // partial input until a whole chunk has arrived; the last slice carries the rest of the 30
    // bytes.
    for (int[] cut : new int[][]{{0, 2}, {2, 11}, {11, 12}, {12, 30}}) {
      in.onData(Arrays.copyOfRange(sent, cut[0], cut[1]), false);
    }
    // The expected strings show neither the Owner's id nor its chunk number 1; the receiving side
    // supplies its own values, in write order.
    assertEquals(List.of(":0:first", ":0:second chunk", ":0:3"), receiver.chunks);

    ByteArrayOutputStream held = new ByteArrayOutputStream();
    Owner queued = new Owner();
    // A positive interval enables flushing, so the write below is held back and reaches the stream
    // only on flushPending.
    queued.interval = 5;
    BufferedControl later = new BufferedControl(null, held, queued);
    later.write("x".getBytes(), 1);
    assertEquals(0, held.size());
    later.flushPending();
    assertEquals("0000000178", hex(held.toByteArray()));

    later.setActive(true);
    assertEquals(104, assertThrows(ControlException.class, () -> later.setActive(true)).getCode());

    // A stream that fails every write makes write report code 105 instead of letting the
    // IOException escape.
    BufferedControl broken = new BufferedControl(null, new OutputStream() {
      public void write(int b) throws IOException {
        throw new IOException("closed");
      }
    }, sender);
    assertEquals(105, assertThrows(ControlException.class, () -> broken.write("y".getBytes(), 1)).getCode());
  }

  @Test
  void intStackKeepsItsValuesAsItGrowsPastItsFirstCapacity() {
    // Forty pushes; after one pop the top is 38 and the depth 39, so no earlier value was lost.
    IntStack stack = new IntStack();
    for (int i = 0; i < 40; i++) {
      stack.push(i);
    }
    assertEquals(39, stack.pop());
    assertEquals(38, stack.peek());
    assertEquals(39, stack.depth());
  }
}
