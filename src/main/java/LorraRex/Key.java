package LorraRex;

import org.bouncycastle.bcpg.SignatureSubpacket;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.sig.NotationData;
import org.bouncycastle.bcpg.sig.RevocationKey;
import org.bouncycastle.bcpg.sig.RevocationReason;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

/**
 * An OpenPGP key read from a keyring: its usage flags, preferences, notations and revocation come
 * from its own signatures (the newest self-signature of a user id, or a direct-key signature, and
 * a key-revocation signature).
 */
public class Key {
  /**
   * Null for the empty key, for which every getter returns "", 0 or null.
   */
  private final PGPPublicKey key;
  private final boolean secret;
  private BaseSettings owner;
  private BaseSettings listener;

  /** An empty key, with nothing set. */
  public Key() {
    // The empty key also reports no secret part.
    this(null, false);
  }

  Key(PGPPublicKey key, boolean secret) {
    this.key = key;
    this.secret = secret;
  }

  public void setOwner(BaseSettings owner) {
    this.owner = owner;
  }

  public void setListener(BaseSettings listener) {
    this.listener = listener;
  }

  /** The hashed subpackets of the key's newest self-signature, or null. */
  private PGPSignatureSubpacketVector selfSignature() {
    if (key == null) {
      return null;
    }
    PGPSignature newest = null;
    for (Iterator<PGPSignature> it = key.getSignatures(); it.hasNext(); ) {
      PGPSignature s = it.next();
      // A self-signature is one issued by this key's own id that is either a certification or a
      // direct-key signature.
      boolean self = s.getKeyID() == key.getKeyID() && (s.isCertification() || s.getSignatureType() == PGPSignature.DIRECT_KEY);
      // The strictly newest wins, so among equal creation times the first seen is kept.
      if (self && (newest == null || s.getCreationTime().after(newest.getCreationTime()))) {
        newest = s;
      }
    }
    // Only the hashed subpackets are read; unhashed ones never count.
    return newest == null ? null : newest.getHashedSubPackets();
  }

  private void writeSubpacket(int type, TextBuffer out) {
    PGPSignatureSubpacketVector v = selfSignature();
    SignatureSubpacket p = v == null ? null : v.getSubpacket(type);
    if (p != null) {
      // Appends the subpacket's raw data bytes, and nothing when it is absent.
      out.append(p.getData());
    }
  }

  public int getUsageFlags() {
    PGPSignatureSubpacketVector v = selfSignature();
    // With no self-signature, the key has no usage flags.
    return v == null ? 0 : v.getKeyFlags();
  }

  public void writeSymmetricPreferences(TextBuffer out) {
    writeSubpacket(SignatureSubpacketTags.PREFERRED_SYM_ALGS, out);
  }

  public void writeAeadPreferences(TextBuffer out) {
    writeSubpacket(39, out);
  }

  public void writeHashPreferences(TextBuffer out) {
    writeSubpacket(SignatureSubpacketTags.PREFERRED_HASH_ALGS, out);
  }

  public void writeCompressionPreferences(TextBuffer out) {
    writeSubpacket(SignatureSubpacketTags.PREFERRED_COMP_ALGS, out);
  }

  /** The fingerprint of the key's designated revoker, or "". */
  public String getRevoker() {
    PGPSignatureSubpacketVector v = selfSignature();
    SignatureSubpacket p = v == null ? null : v.getSubpacket(SignatureSubpacketTags.REVOCATION_KEY);
    // The revoker's fingerprint in upper-case hex.
    return p == null ? "" : ByteUtil.bytesToHex(((RevocationKey) p).getFingerprint()).toUpperCase();
  }

  private RevocationReason revocation() {
    if (key == null) {
      return null;
    }
    // The first key-revocation signature whose hashed area gives a reason wins. Revocations
    // without a reason are passed over.
    for (Iterator<PGPSignature> it = key.getSignaturesOfType(PGPSignature.KEY_REVOCATION); it.hasNext(); ) {
      SignatureSubpacket p = it.next().getHashedSubPackets().getSubpacket(SignatureSubpacketTags.REVOCATION_REASON);
      if (p != null) {
        return (RevocationReason) p;
      }
    }
    return null;
  }

  /** The reason code of the key's revocation, or 0. */
  public int getRevocationCode() {
    RevocationReason r = revocation();
    return r == null ? 0 : r.getRevocationReason();
  }

  public String getRevocationReason() {
    RevocationReason r = revocation();
    return r == null ? "" : r.getRevocationDescription();
  }

  /** The notations of the key's self-signature, as a new list. */
  public Vector getNotations() {
    Vector<SignatureNotation> result = new Vector<SignatureNotation>();
    PGPSignatureSubpacketVector v = selfSignature();
    if (v != null) {
      for (NotationData n : v.getNotationDataOccurrences()) {
        SignatureNotation s = new SignatureNotation();
        s.setName(n.getNotationName());
        s.setValue(n.getNotationValue());
        result.add(s);
      }
    }
    return result;
  }

  public String getKeyId() {
    // Always 16 upper-case hex digits, zero-padded: id 0x1A gives 000000000000001A.
    return key == null ? "" : String.format("%016X", key.getKeyID());
  }

  public String getFingerprint() {
    return key == null ? "" : ByteUtil.bytesToHex(key.getFingerprint()).toUpperCase();
  }

  /** Whether the name is one of the key's user ids (or part of one), its key id or its fingerprint. */
  boolean isNamedBy(String name) {
    // Spaces and a leading 0x are dropped: "0x 89AB CDEF" becomes 89ABCDEF. The name must not be
    // null.
    String n = name.replace(" ", "").toUpperCase().replaceFirst("^0X", "");
    if (key == null || n.isEmpty()) {
      return false;
    }
    // The fingerprint must match in full. The key id matches by its last 8 or 16 hex digits, so
    // 89ABCDEF names key 0123456789ABCDEF.
    if (getFingerprint().equals(n) || getKeyId().endsWith(n) && (n.length() == 8 || n.length() == 16)) {
      return true;
    }
    for (Iterator<String> it = key.getUserIDs(); it.hasNext(); ) {
      // User ids match on the name as given, case-insensitively, anywhere within the id.
      if (it.next().toLowerCase().contains(name.toLowerCase())) {
        return true;
      }
    }
    return false;
  }

  /** A description: pub, sub, sec or ssb, the algorithm, size, key id and date; verbose adds the fingerprint and user ids. */
  public String format(boolean verbose, boolean isSubKey, boolean isSecretKey) {
    if (key == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    // keyIdLength counts bytes at two hex digits each: 4 shows the last 8 digits and 8 shows all
    // 16. It must lie between 0 and 8.
    sb.append(isSecretKey ? (isSubKey ? "ssb" : "sec") : (isSubKey ? "sub" : "pub")).append("  ")
        .append(key.getAlgorithm()).append('/').append(key.getBitStrength()).append(' ')
        .append(getKeyId().substring(16 - Preferences.keyIdLength * 2)).append(' ')
        .append(new SimpleDateFormat("yyyy-MM-dd").format(key.getCreationTime())).append("\r\n");
    if (verbose) {
      sb.append("      ").append(getFingerprint()).append("\r\n");
      for (Iterator<String> it = key.getUserIDs(); it.hasNext(); ) {
        sb.append("uid   ").append(it.next()).append("\r\n");
      }
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    // A key that is not a master key is shown as sub, or ssb when secret.
    return format(true, !(key == null || key.isMasterKey()), secret);
  }
}
