/*
 * Holds process-wide OpenPGP preferences in static fields. The getters hand out clones, and the
 * setters copy the first length ids, so callers never share the stored arrays. formatPreference
 * turns a preference subpacket's id list into readable names through the name tables below,
 * falling back to the decimal id when a name is unknown.
 */
package LorraRex;

import java.util.Arrays;

/**
 * The OpenPGP preferences shared by the settings objects: the armor's version header, the length
 * of key ids, and the preferred symmetric, AEAD (pairs of cipher and mode), hash and compression
 * algorithms, as algorithm ids.
 */
public class Preferences {
  /**
   * Public and mutable with no setter, so a write takes effect at once for every reader of this
   * static field.
   */
  public static int keyIdLength = 8;
  private static String versionHeader = "";
  private static byte[] symmetric = {9, 8, 7};
  /**
   * Holds pairs of cipher id followed by mode id, so its length stays even.
   */
  private static byte[] aead = {9, 2, 9, 3, 7, 2, 7, 3};
  private static byte[] hash = {10, 9, 8};
  private static byte[] compression = {2, 1, 0};

  public static String getVersionHeader() {
    return versionHeader;
  }

  public static void setVersionHeader(String header) {
    // A null header is stored as empty text, so getVersionHeader never returns null.
    versionHeader = header == null ? "" : header;
  }

  public static byte[] getSymmetricAlgorithms() {
    return symmetric.clone();
  }

  public static void setSymmetricAlgorithms(byte[] ids, int length) {
    // Arrays.copyOf pads with zero ids when length exceeds ids.length and truncates when it is
    // shorter; a negative length throws.
    symmetric = Arrays.copyOf(ids, length);
  }

  public static byte[] getAeadAlgorithms() {
    return aead.clone();
  }

  public static void setAeadAlgorithms(byte[] ids, int length) {
    aead = Arrays.copyOf(ids, length);
  }

  public static byte[] getHashAlgorithms() {
    return hash.clone();
  }

  public static void setHashAlgorithms(byte[] ids, int length) {
    hash = Arrays.copyOf(ids, length);
  }

  public static byte[] getCompressionAlgorithms() {
    return compression.clone();
  }

  public static void setCompressionAlgorithms(byte[] ids, int length) {
    compression = Arrays.copyOf(ids, length);
  }

  private static final String[] SYMMETRIC = {"PLAINTEXT", "IDEA", "TRIPLEDES", "CAST5", "BLOWFISH", null, null, "AES128", "AES192",
      "AES256", "TWOFISH", "CAMELLIA128", "CAMELLIA192", "CAMELLIA256"};
  private static final String[] HASH = {null, "MD5", "SHA1", "RIPEMD160", null, null, null, null, "SHA256", "SHA384", "SHA512",
      "SHA224", "SHA3_256", null, "SHA3_512"};
  private static final String[] COMPRESSION = {"UNCOMPRESSED", "ZIP", "ZLIB", "BZIP2"};
  private static final String[] AEAD = {null, "EAX", "OCB", "GCM"};

  /**
   * An id past the table's end or on a null slot falls back to its decimal text, e.g. name(HASH,
   * 13) gives "13".
   */
  private static String name(String[] names, int id) {
    return id < names.length && names[id] != null ? names[id] : String.valueOf(id);
  }

  /**
   * The names of the algorithm ids of a preference subpacket (11 symmetric, 21 hash, 22
   * compression, 39 AEAD as cipher/mode pairs), comma-separated.
   */
  public static String formatPreference(int subpacketType, byte[] ids) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ids.length; i++) {
      // The mask reads the signed byte as unsigned, so 0xff becomes 255, not -1.
      int id = ids[i] & 0xff;
      sb.append(sb.length() > 0 ? "," : "");
      switch (subpacketType) {
        case 11: sb.append(name(SYMMETRIC, id)); break;
        case 21: sb.append(name(HASH, id)); break;
        case 22: sb.append(name(COMPRESSION, id)); break;
        case 39:
          // Each entry uses two bytes, e.g. {9, 2} gives "AES256/OCB"; a trailing cipher id with
          // no mode byte gets "/?".
          sb.append(name(SYMMETRIC, id)).append('/').append(i + 1 < ids.length ? name(AEAD, ids[i + 1] & 0xff) : "?");
          // Skips the mode byte just consumed.
          i++;
          break;
        // Unknown subpacket types list the raw numbers.
        default: sb.append(id);
      }
    }
    return sb.toString();
  }

  public static String getErrorMessage(int code) {
    switch (code) {
      case 114: return "Key not found.";
      case 125: return "Component is busy.";
      case 202: return "Invalid index.";
      // Any other code gives generic text, e.g. 5 gives "Error 5.".
      default: return "Error " + code + ".";
    }
  }
}
