/*
 * Reads the owner's keyring files anew on each getKey or toString call, so setOwner must come
 * first and changes to the files are seen at once. publicRings parses the public file either as a
 * keybox or as an OpenPGP packet stream. It passes each unreadable key to invalid, which throws or
 * lets the key be skipped. getKey then checks the secret keyring only for the key it returns.
 */
package LorraRex;

import org.bouncycastle.gpg.keybox.BlobType;
import org.bouncycastle.gpg.keybox.KeyBlob;
import org.bouncycastle.gpg.keybox.PublicKeyRingBlob;
import org.bouncycastle.gpg.keybox.bc.BcKeyBox;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The keys of the keyring files the owner's settings name (PublicKeyringFile, SecretKeyringFile,
 * KeyringFormat 1 for pubring.gpg/secring.gpg, 2 for a pubring.kbx keybox), read when a key is
 * looked up. With ContinueOnInvalidKey a key that cannot be read is left out; otherwise it is an
 * error.
 */
public class Keyring {
  private BaseSettings owner;
  private boolean continueOnInvalidKey;

  public void setOwner(BaseSettings owner) {
    this.owner = owner;
  }

  public boolean getContinueOnInvalidKey() {
    return continueOnInvalidKey;
  }

  public void setContinueOnInvalidKey(boolean value) {
    this.continueOnInvalidKey = value;
  }

  private List<PGPPublicKeyRing> publicRings() {
    List<PGPPublicKeyRing> rings = new ArrayList<PGPPublicKeyRing>();
    File file = new File(owner.handleParameter(new ParameterRequest("PublicKeyringFile")));
    // A missing public keyring is no error: there are no rings, so getKey gives null and toString
    // gives empty text.
    if (!file.exists()) {
      return rings;
    }
    try (InputStream in = new FileInputStream(file)) {
      // Only the exact value 2 picks the keybox reader; any other value, null included, reads the
      // file as OpenPGP packets, armored or binary.
      if ("2".equals(owner.handleParameter(new ParameterRequest("KeyringFormat")))) {
        for (KeyBlob blob : new BcKeyBox(in).getKeyBlobs()) {
          // Blobs of other types are skipped without any check.
          if (blob.getType() == BlobType.OPEN_PGP_BLOB) {
            try {
              rings.add(((PublicKeyRingBlob) blob).getPGPPublicKeyRing());
            } catch (Exception e) {
              // When invalid returns, the blob is left out and the loop goes on to the next one.
              invalid(e);
            }
          }
        }
      } else {
        BcPGPObjectFactory objects = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
        while (true) {
          Object o;
          try {
            o = objects.nextObject();
          } catch (Exception e) {
            // A packet that cannot be parsed ends the read: the rings found before it are kept and
            // the rest of the file is not read.
            invalid(e);
            break;
          }
          if (o == null) {
            break;
          }
          if (o instanceof PGPPublicKeyRing) {
            rings.add((PGPPublicKeyRing) o);
          }
        }
      }
    } catch (IOException e) {
      // Failures outside the per-key catches, such as opening the file or reading the keybox, are
      // errors whatever ContinueOnInvalidKey says.
      throw new GpgException(101, "Cannot read the keyring " + file + ": " + StringUtil.describe(e));
    }
    return rings;
  }

  /**
   * Returns normally only when invalid keys may be skipped.
   */
  private void invalid(Exception e) {
    if (!continueOnInvalidKey) {
      throw new GpgException(101, "Invalid key in the keyring: " + StringUtil.describe(e));
    }
  }

  private boolean hasSecretKey(long keyId) {
    File file = new File(owner.handleParameter(new ParameterRequest("SecretKeyringFile")));
    // A missing path or a directory counts as holding no secret key.
    if (!file.isFile()) {
      return false;
    }
    try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(file))) {
      BcPGPObjectFactory objects = new BcPGPObjectFactory(in);
      for (Object o = objects.nextObject(); o != null; o = objects.nextObject()) {
        if (o instanceof PGPSecretKeyRing && ((PGPSecretKeyRing) o).getSecretKey(keyId) != null) {
          return true;
        }
      }
    } catch (Exception e) {
      // an unreadable secret keyring holds no key we can use
    }
    return false;
  }

  /** The key a user id (or part of one), key id or fingerprint names, or null. */
  public Key getKey(String name) {
    for (PGPPublicKeyRing ring : publicRings()) {
      for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
        PGPPublicKey k = it.next();
        // Keys, subkeys included, are matched in file order and the first match wins.
        if (new Key(k, false).isNamedBy(name)) {
          return new Key(k, hasSecretKey(k.getKeyID()));
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (PGPPublicKeyRing ring : publicRings()) {
      for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
        PGPPublicKey k = it.next();
        // The second argument is true exactly for subkeys.
        sb.append(new Key(k, false).format(false, !k.isMasterKey(), false));
      }
    }
    return sb.toString();
  }
}
