/*
 * Tests OpenPGP key selection and settings in GpgSettings, and Kerberos token acceptance in
 * GssAcceptor. Keys are generated with Bouncy Castle, written to one keyring file, then selected
 * by email, fingerprint and key id while settings read back each key's preferences, notations and
 * revocation data. The Kerberos test runs an in-process Kerby KDC, logs a service in from a keytab
 * and a client in with a password, and hands the client's first GSS token to the acceptor.
 * Warnings and status codes reach the test through a ResponseListener that appends to events.
 */
package LorraRex;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class GpgAndGssTest {
  /**
   * 1024-bit RSA with public exponent 65537 and prime certainty 12.
   */
  static PGPKeyPair rsa() throws Exception {
    RSAKeyPairGenerator g = new RSAKeyPairGenerator();
    g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1024, 12));
    return new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, g.generateKeyPair(), new Date());
  }

  /**
   * Self-certifies the key with the uid, putting the given subpackets in the hashed area of a
   * SHA-256 certification, and keeps only the public ring; the SHA-1 calculator is the generator's
   * checksum digest and no key encryptor is given.
   */
  static PGPPublicKeyRing ring(PGPKeyPair key, String uid, PGPSignatureSubpacketGenerator subpackets) throws Exception {
    return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, key, uid,
        new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), subpackets.generate(), null,
        new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), null).generatePublicKeyRing();
  }

  /**
   * JUnit creates a new instance per test, so events starts empty each time.
   */
  final List<String> events = new ArrayList<>();

  @AfterEach
  void fipsOff() {
    FipsMode.enabled = false;
  }

  @Test
  void keysAreSelectedFromAKeyringWithTheirPreferencesNotationsAndRevocation(@TempDir Path dir) throws Exception {
    PGPKeyPair alice = rsa();
    PGPSignatureSubpacketGenerator a = new PGPSignatureSubpacketGenerator();
    // Certify-others and sign-data flags; these two bits give the usage value 3 checked below.
    a.setKeyFlags(false, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
    a.setPreferredSymmetricAlgorithms(false, new int[]{SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.AES_128});
    a.setPreferredHashAlgorithms(false, new int[]{HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA256});
    a.setPreferredCompressionAlgorithms(false, new int[]{CompressionAlgorithmTags.ZLIB});
    // A human-readable notation with the critical flag off.
    a.addNotationData(false, true, "team@example.com", "backend");
    PGPPublicKeyRing aliceRing = ring(alice, "Alice <alice@example.com>", a);

    PGPKeyPair bob = rsa();
    PGPSignatureSubpacketGenerator b = new PGPSignatureSubpacketGenerator();
    // Names Alice's key as allowed to revoke Bob's, which settings later report as Revoker.
    b.addRevocationKey(false, PublicKeyAlgorithmTags.RSA_GENERAL, alice.getPublicKey().getFingerprint());
    PGPPublicKeyRing bobRing = ring(bob, "Bob <bob@example.com>", b);
    // Bob revokes his own key; reason code 2 and its text go in the hashed subpackets, and the
    // signed revocation is attached to the key and put back into the ring.
    PGPSignatureGenerator revoke = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), bob.getPublicKey());
    revoke.init(PGPSignature.KEY_REVOCATION, bob.getPrivateKey());
    PGPSignatureSubpacketGenerator reason = new PGPSignatureSubpacketGenerator();
    reason.setRevocationReason(false, (byte) 2, "lost laptop");
    revoke.setHashedSubpackets(reason.generate());
    PGPPublicKey revoked = PGPPublicKey.addCertification(bobRing.getPublicKey(), revoke.generateCertification(bobRing.getPublicKey()));
    bobRing = PGPPublicKeyRing.insertPublicKey(bobRing, revoked);

    ByteArrayOutputStream keyring = new ByteArrayOutputStream();
    aliceRing.encode(keyring);
    // Both rings are encoded back to back into a single keyring file.
    bobRing.encode(keyring);
    Files.write(dir.resolve("keys.gpg"), keyring.toByteArray());

    ResponseListener listener = new ResponseListener() {
      public void onStatus(int code, String response) {
        events.add("status " + code);
      }

      public void onQuery(String a1, String a2, String a3, String[] a4) {
      }

      public void onWarning(String message) {
        events.add(message);
      }
    };
    GpgSettings settings = new GpgSettings(listener, null);
    settings.config("PublicKeyringFile=" + dir.resolve("keys.gpg"));
    settings.selectKey("alice@example.com");
    assertEquals("AES256,AES128", settings.config("KeyPreferredSymmetricAlgorithms"));
    assertEquals("SHA512,SHA256", settings.config("KeyPreferredHashAlgorithms"));
    assertEquals("ZLIB", settings.config("KeyPreferredCompressionAlgorithms"));
    assertEquals("3", settings.config("CurrentKeyPrimaryKeyUsageFlags"));
    assertEquals("1", settings.config("KeySignatureNotationCount"));
    assertEquals("team@example.com", settings.config("KeySignatureNotationName[0]"));
    assertEquals("backend", settings.config("KeySignatureNotationValue[0]"));
    // A key without revocation reports code 0.
    assertEquals("0", settings.config("RevocationCode"));

    String bobFingerprint = ByteUtil.bytesToHex(bob.getPublicKey().getFingerprint());
    settings.selectKey(bobFingerprint);
    assertEquals("2", settings.config("RevocationCode"));
    assertEquals("lost laptop", settings.config("RevocationReason"));
    // Revoker is compared with the upper-cased fingerprint hex.
    assertEquals(ByteUtil.bytesToHex(alice.getPublicKey().getFingerprint()).toUpperCase(), settings.config("Revoker"));
    assertEquals("0", settings.config("KeySignatureNotationCount"));
    // Bob has no notations, so index 0 is out of range and fails with code 202.
    assertEquals(202, assertThrows(GpgException.class, () -> settings.config("KeySignatureNotationName[0]")).getCode());

    // An unknown key fails with code 114, and the listener receives both that status and a warning
    // naming the requested key.
    GpgException e = assertThrows(GpgException.class, () -> settings.selectKey("carol@example.com"));
    assertEquals(114, e.getCode());
    assertTrue(events.contains("status 114"), events.toString());
    assertTrue(events.contains("Changing current key to \"carol@example.com\""), events.toString());
    // A 16-digit upper-case key id selects Alice again, and her uid appears in the raw key data.
    settings.selectKey(String.format("%016X", alice.getKeyID()));
    assertEquals("1", settings.config("KeySignatureNotationCount"));
    assertTrue(settings.config("RawKeyData").contains("Alice <alice@example.com>"));
  }

  @Test
  void settingsAndTheFipsSwitch() {
    GpgSettings settings = new GpgSettings(null, null);
    // With FIPS on, the default public key algorithm reads as ECDSA and enabling Argon2 is refused
    // with code 9999.
    settings.config("UseFIPSCompliantAPI=true");
    assertEquals("ECDSA", settings.config("PublicKeyAlgorithm"));
    assertEquals(9999, assertThrows(GpgException.class, () -> settings.config("UseArgon2=true")).getCode());
    settings.config("UseFIPSCompliantAPI=false");
    // An explicit RSA choice made with FIPS off is kept when FIPS is switched back on.
    settings.config("PublicKeyAlgorithm=RSA");
    settings.config("UseFIPSCompliantAPI=true");
    assertEquals("RSA", settings.config("PublicKeyAlgorithm"));

    // Keyring format 2 changes the default public keyring file name.
    settings.config("KeyringFormat=2");
    assertEquals("pubring.kbx", settings.config("PublicKeyringFile"));
    // Bad values give codes 125 and 202, and an unknown setting name gives 101.
    assertEquals(125, assertThrows(GpgException.class, () -> settings.config("PreferredAEADAlgorithms=090203")).getCode());
    assertEquals(202, assertThrows(GpgException.class, () -> settings.config("SignatureNotationCount=-1")).getCode());
    assertEquals(101, assertThrows(GpgException.class, () -> settings.config("NoSuchSetting")).getCode());
  }

  /**
   * Returns the same REQUIRED Krb5LoginModule entry for any application name, so each LoginContext
   * runs with its own options.
   */
  static Configuration krb5(Map<String, String> options) {
    return new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
      }
    };
  }

  @Test
  void theAcceptorEstablishesAContextFromAClientsKerberosToken(@TempDir Path dir) throws Exception {
    // A free port is found by binding port 0 and closing the socket; with UDP off the KDC uses
    // only this TCP port.
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    SimpleKdcServer kdc = new SimpleKdcServer();
    kdc.setWorkDir(dir.toFile());
    kdc.setKdcHost("localhost");
    kdc.setKdcRealm("EXAMPLE.COM");
    kdc.setAllowUdp(false);
    kdc.setKdcTcpPort(port);
    // init runs before start, and stop sits in finally so a failed assertion does not leave the
    // KDC running.
    kdc.init();
    kdc.start();
    try {
      kdc.createPrincipal("client@EXAMPLE.COM", "client-pw");
      kdc.createPrincipal("HTTP/localhost@EXAMPLE.COM", "service-pw");
      Path keytab = dir.resolve("service.keytab");
      // The service's keys go into a keytab so it can log in without a password.
      kdc.exportPrincipal("HTTP/localhost@EXAMPLE.COM", keytab.toFile());
      // Points the JDK Kerberos code at krb5.conf in the KDC work dir for the realm and the KDC
      // address.
      System.setProperty("java.security.krb5.conf", dir.resolve("krb5.conf").toString());

      Map<String, String> service = new HashMap<>();
      service.put("principal", "HTTP/localhost@EXAMPLE.COM");
      service.put("useKeyTab", "true");
      service.put("keyTab", keytab.toString());
      // storeKey keeps the service key in the Subject, where the acceptor needs it to decrypt the
      // client's ticket, and isInitiator false lets login finish without fetching a
      // ticket-granting ticket.
      service.put("storeKey", "true");
      service.put("isInitiator", "false");
      LoginContext serviceLogin = new LoginContext("service", new Subject(), null, krb5(service));
      serviceLogin.login();

      Map<String, String> client = new HashMap<>();
      client.put("principal", "client@EXAMPLE.COM");
      // The handler answers the name prompt with the principal and casts every other callback to
      // PasswordCallback to give the password.
      LoginContext clientLogin = new LoginContext("client", new Subject(), callbacks -> {
        for (Callback c : callbacks) {
          if (c instanceof NameCallback) {
            ((NameCallback) c).setName("client@EXAMPLE.COM");
          } else {
            ((PasswordCallback) c).setPassword("client-pw".toCharArray());
          }
        }
      }, krb5(client));
      clientLogin.login();
      // Inside the client's Subject a context is made for the host-based service HTTP@localhost
      // with the Kerberos V5 mechanism OID; initSecContext on empty input returns the first token,
      // carrying the service ticket.
      byte[] token = Subject.doAs(clientLogin.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
        GSSManager m = GSSManager.getInstance();
        GSSContext c = m.createContext(m.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
            new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
        return c.initSecContext(new byte[0], 0, 0);
      });

      GssAcceptor acceptor = new GssAcceptor();
      acceptor.setLoginContext(serviceLogin);
      // One token is enough here for the acceptor's context to be established.
      acceptor.acceptToken(token);
      assertTrue(acceptor.isContextEstablished());

      // A fresh acceptor given four arbitrary bytes throws GssException.
      GssAcceptor other = new GssAcceptor();
      other.setLoginContext(serviceLogin);
      assertThrows(GssException.class, () -> other.acceptToken(new byte[]{1, 2, 3, 4}));
    } finally {
      kdc.stop();
    }
  }
}
