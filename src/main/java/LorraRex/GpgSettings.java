/*
 * Holds the settings for a GPG-style key and keyring component and exposes them through
 * handleParameter, where each named setting is either read back as text or set from a typed value.
 * The constructor creates every buffer and collection, applies defaults, then attaches a Keyring
 * and a current Key that both hold this object as owner. Some settings are kept in the static
 * Preferences class rather than in fields, so changing them here changes them for every user of
 * Preferences. Log output, errors and passphrase requests are filtered by logLevel and passed on
 * to an optional ResponseListener.
 */
package LorraRex;

import java.util.Vector;

public class GpgSettings extends BaseSettings {

	/**
	 * Notations set through the SignatureNotation settings; each element is a SignatureNotation,
	 * and the list is resized only by setSignatureNotationCount.
	 */
	private Vector signatureNotations;
	
	private TextBuffer userIds;
	
	private TextBuffer keyServers;
	
	private TextBuffer trustedKeys;
	
	private boolean importAllKeys;
	
	private TextBuffer publicKeyringFile;
	
	private TextBuffer secretKeyringFile;
	
	private int logLevel;
	
	private int publicKeyLength;
	
	private int subKeyLength;
	
	private int keyUsage;
	
	private int subkeyUsage;
	
	private TextBuffer publicKeySignatureHashAlgorithm;
	
	private boolean autoSelectDsaSignatureHash;
	
	private TextBuffer keyEncryptionAlgorithm;
	
	private TextBuffer publicKeyAlgorithm;
	
	private boolean createRsaSubkeyForEncrypt;
	
	private boolean allowEmptyPassword;
	
	private boolean changeSubkeyPassphrase;
	
	private int keyValidityTime;
	
	private int revocationCode;
	
	private TextBuffer revocationReason;
	
	private TextBuffer subKeyAlgorithm;
	
	private TextBuffer curve;
	
	private TextBuffer subkeyCurve;
	
	private boolean useArgon2;
	
	private Argon2Params argon2Params;

	/**
	 * Stays null unless the constructor's keyListener is a ResponseListener, and in that case
	 * every forwarding method does nothing.
	 */
	private ResponseListener callback = null;
	
	private int keySelectionMethod;

	private int keyringFormat;
	
	private int keyBoxProtectionMode;
	
	private int keyVersion;
	
	private Keyring keyring;
	
	private Key primaryKey;
	
	private Vector keySignatureNotations;
	
	/**
	 * Starts as false, so until setCurrentKey runs the cached key notations stay an empty list.
	 */
	private boolean keySignatureNotationsStale;

	public static final int KEY_SELECTION_AUTOMATIC = 2;

	public static final int KEYRING_FORMAT_GPG = 1;

	public static final int KEYRING_FORMAT_KBX = 2;	
	
	/**
	 * These defaults apply when the matching keyring file buffer is empty; which one is used
	 * depends on keyringFormat.
	 */
	private static final String DEFAULT_PUBLIC_KEYRING_GPG = "pubring.gpg";
	
	private static final String DEFAULT_PUBLIC_KEYRING_KBX = "pubring.kbx";

	private static final String DEFAULT_SECRET_KEYRING_GPG = "secring.gpg";

	private static final String DEFAULT_SECRET_KEYRING_KBX = "private-keys-v1.d";
	
	
	/**
	 * Every TextBuffer is created before applyDefaults, because applyDefaults calls setText and
	 * clear on them. The keyring, the current key, the selection method, the keyring format and
	 * the protection mode are set after it, so applyDefaults does not reset them.
	 */
	public GpgSettings(Object keyListener, Object context) {
		super(context);
		
		this.signatureNotations = new Vector();
		this.keySignatureNotations = new Vector();
		this.keySignatureNotationsStale = false;
		
		this.userIds = new TextBuffer();
		this.keyServers = new TextBuffer();
		this.trustedKeys = new TextBuffer();
		this.publicKeyringFile = new TextBuffer();
		this.secretKeyringFile = new TextBuffer();
		this.publicKeySignatureHashAlgorithm = new TextBuffer();
		this.keyEncryptionAlgorithm = new TextBuffer();
		this.publicKeyAlgorithm = new TextBuffer();
		this.subKeyAlgorithm = new TextBuffer();
		this.curve = new TextBuffer();
		this.subkeyCurve = new TextBuffer();
		this.revocationReason = new TextBuffer();

		this.argon2Params = new Argon2Params();

		if (keyListener instanceof ResponseListener) {
			this.callback = (ResponseListener)keyListener;
		}

		this.applyDefaults();	
		
		this.keyring = new Keyring();
		this.keyring.setOwner(this);

		// The initial key gets this object as both owner and listener, the same wiring that
		// setCurrentKey gives later keys.
		this.primaryKey = new Key();
		this.primaryKey.setOwner(this);
		this.primaryKey.setListener(this);
		this.keySelectionMethod = KEY_SELECTION_AUTOMATIC;
		this.keyringFormat = KEYRING_FORMAT_GPG;
		this.keyBoxProtectionMode = 0;		
	}

	/**
	 * Gets the current key metadata container.
	 */
	public Key getCurrentKey() {
		return this.primaryKey;
	}
	
	/**
	 * Sets the current key metadata container.
	 */
	public void setCurrentKey(Key key) {
		// A null key is replaced by a new empty Key, so primaryKey is not null after this call.
		// Marking the notation cache stale makes the next key notation query reload from the new
		// key.
		this.primaryKey = (key != null ? key : new Key());
		this.primaryKey.setOwner(this);
		this.primaryKey.setListener(this);
		this.keySignatureNotationsStale = true;
	}	

	/**
	 * Gets the current key selection method.
	 */
	public int getKeySelectionMethod() {
		return this.keySelectionMethod;
	}
	
	/**
	 * Sets the current key selection method.
	 */
	public void setKeySelectionMethod(int keySelectionMethod) {
		this.keySelectionMethod = keySelectionMethod;
	}

	/**
	 * Gets the current key usage flags.
	 */
	public int getPrimaryKeyUsageFlags() {
		return this.primaryKey.getUsageFlags();
	}
	
	/**
	 * Gets or sets a named setting; when queried, returns its current value as text.
	 */
	@Override
	protected String handleParameter(ParameterRequest parameter)
			throws GpgException {

		// Each branch answers a query by returning the value as text and returns at once; a set
		// falls through to the final return of an empty string. Names not matched here, and sets
		// sent to query-only names such as RawKeyData, go to the base class handler.
		if (parameter.matches("PublicKeyLength")) {
			if (parameter.isQuery()) {
				return "" + this.publicKeyLength;
			}
			this.publicKeyLength = parameter.getIntValue();
		}
		else if (parameter.matches("DSAPublicSubKeyLength") || parameter.matches("SubKeyLength")) {
			if (parameter.isQuery()) {
				return "" + this.subKeyLength;
			}
			this.subKeyLength = parameter.getIntValue();
		}
		else if (parameter.matches("KeyUsage")) {
			if (parameter.isQuery()) {
				return "" + this.keyUsage;
			}
			this.keyUsage = parameter.getIntValue();
		}
		else if (parameter.matches("SubkeyUsage")) {
			if (parameter.isQuery()) {
				return "" + this.subkeyUsage;
			}
			this.subkeyUsage = parameter.getIntValue();
		}
		else if (parameter.isQuery() && parameter.matches("CurrentKeyPrimaryKeyUsageFlags")) {
			return "" + this.getPrimaryKeyUsageFlags();
		}
		else if (parameter.matches("PublicKeySignatureHashAlgorithm")) {
			if (parameter.isQuery()) {
				return this.publicKeySignatureHashAlgorithm.getText();
			}
			this.publicKeySignatureHashAlgorithm.setText(parameter.getStringValue());
		}
		else if (parameter.matches("KeyEncryptionAlgorithm")) {
			if (parameter.isQuery()) {
				return this.keyEncryptionAlgorithm.getText();
			}
			this.keyEncryptionAlgorithm.setText(parameter.getStringValue());
		}
		else if (parameter.matches("PublicKeyAlgorithm")) {
			if (parameter.isQuery()) {
				return this.publicKeyAlgorithm.getText();
			}
			this.publicKeyAlgorithm.setText(parameter.getStringValue());
		}
		else if (parameter.matches("SubKeyAlgorithm")) {
			if (parameter.isQuery()) {
				return this.subKeyAlgorithm.getText();
			}
			this.subKeyAlgorithm.setText(parameter.getStringValue());
		}
		else if (parameter.matches("Curve")) {
			if (parameter.isQuery()) {
				return this.curve.getText();
			}
			this.curve.setText(parameter.getStringValue());
		}
		else if (parameter.matches("SubkeyCurve")) {
			if (parameter.isQuery()) {
				return this.subkeyCurve.getText();
			}
			this.subkeyCurve.setText(parameter.getStringValue());
		}
		else if (parameter.matches("KeyValidityTime")) {
			if (parameter.isQuery()) {
				return "" + this.keyValidityTime;
			}
			this.keyValidityTime = parameter.getIntValue();
		}
		else if (parameter.matches("RawKeyData") && parameter.isQuery()) {
			TextBuffer result = new TextBuffer();
			this.describe(result);
			return result.getText();
		}
		else if (parameter.matches("ImportAllKeys")) {
			if (parameter.isQuery()) {
				return "" + this.importAllKeys;
			}
			this.importAllKeys = parameter.getBooleanValue();
		}
		else if (parameter.matches("PublicKeyringFile")) {
			if (parameter.isQuery()) {
				return this.getPublicKeyringFile();
			}
			this.setPublicKeyringFile(parameter.getStringValue());
		}
		else if (parameter.matches("SecretKeyringFile")) {
			if (parameter.isQuery()) {
				return this.getSecretKeyringFile();
			}
			this.setSecretKeyringFile(parameter.getStringValue());
		}
		else if (parameter.matches("VersionHeader")) {
			if (parameter.isQuery()) {
				return Preferences.getVersionHeader();
			}
			Preferences.setVersionHeader(parameter.getStringValue());
		}
		else if (parameter.matches("KeyIdLength")) {
			if (parameter.isQuery()) {
				return "" + Preferences.keyIdLength;
			}
			// Only 4 is kept; any other value, such as 16 or 0, is stored as 8.
			Preferences.keyIdLength = parameter.getIntValue() == 4 ? 4 : 8;
		}
		else if (parameter.matches("KeyPreferredSymmetricAlgorithms") && parameter.isQuery()) {
			TextBuffer encoded = new TextBuffer();
			this.getCurrentKey().writeSymmetricPreferences(encoded);
			return Preferences.formatPreference(11, encoded.getBytes());
		}
		else if (parameter.matches("KeyPreferredAEADAlgorithms") && parameter.isQuery()) {
			TextBuffer encoded = new TextBuffer();
			this.getCurrentKey().writeAeadPreferences(encoded);
			return Preferences.formatPreference(39, encoded.getBytes());
		}
		else if (parameter.matches("KeyPreferredHashAlgorithms") && parameter.isQuery()) {
			TextBuffer encoded = new TextBuffer();
			this.getCurrentKey().writeHashPreferences(encoded);
			return Preferences.formatPreference(21, encoded.getBytes());
		}
		else if (parameter.matches("KeyPreferredCompressionAlgorithms") && parameter.isQuery()) {
			TextBuffer encoded = new TextBuffer();
			this.getCurrentKey().writeCompressionPreferences(encoded);
			return Preferences.formatPreference(22, encoded.getBytes());
		}
		else if (parameter.matches("LogLevel")) {
			if (parameter.isQuery()) {
				return "" + this.logLevel;
			}
			this.logLevel = parameter.getIntValue();
		}
		else if (parameter.matches("PreferredSymmetricAlgorithms")) {
			// Algorithm lists are exchanged as hex text. A set decodes the hex and passes the
			// bytes through ByteUtil.encodeAlgorithms before storing them in Preferences, and a
			// query reverses this with decodeAlgorithms and bytesToHex.
			if (parameter.isQuery()) {
				return ByteUtil.bytesToHex(
					ByteUtil.decodeAlgorithms(
						8, Preferences.getSymmetricAlgorithms()));
			}
			byte[] algorithms = ByteUtil.encodeAlgorithms(
				8, ByteUtil.hexToBytes(parameter.getStringValue()));
			Preferences.setSymmetricAlgorithms(algorithms, algorithms.length);
		}
		else if (parameter.matches("PreferredAEADAlgorithms")) {
			if (parameter.isQuery()) {
				return ByteUtil.bytesToHex(
					ByteUtil.decodeAlgorithms(
						8, Preferences.getAeadAlgorithms()));
			}
			byte[] algorithms = ByteUtil.encodeAlgorithms(
				8, ByteUtil.hexToBytes(parameter.getStringValue()));
			// The encoded AEAD list must have an even length. An odd length, for example 3 bytes,
			// is rejected with code 125 and Preferences is left as it was.
			if (algorithms.length % 2 != 0) {
				throw new GpgException(
					125, "Invalid preferred AEAD algorithms.");
			}
			Preferences.setAeadAlgorithms(algorithms, algorithms.length);
		}
		else if (parameter.matches("PreferredHashAlgorithms")) {
			if (parameter.isQuery()) {
				return ByteUtil.bytesToHex(
					ByteUtil.decodeAlgorithms(
						8, Preferences.getHashAlgorithms()));
			}
			byte[] algorithms = ByteUtil.encodeAlgorithms(
				8, ByteUtil.hexToBytes(parameter.getStringValue()));
			Preferences.setHashAlgorithms(algorithms, algorithms.length);
		}
		else if (parameter.matches("PreferredCompressionAlgorithms")) {
			if (parameter.isQuery()) {
				return ByteUtil.bytesToHex(
					ByteUtil.decodeAlgorithms(
						8, Preferences.getCompressionAlgorithms()));
			}
			byte[] algorithms = ByteUtil.encodeAlgorithms(
				8, ByteUtil.hexToBytes(parameter.getStringValue()));
			Preferences.setCompressionAlgorithms(algorithms, algorithms.length);
		}
		else if (
			parameter.matches("AutoSelectDSASignatureHashAlgorithm") ||
			parameter.matches("EnsureValidDSASignatureHashAlgorithm")) {
			if (parameter.isQuery()) {
				return "" + this.autoSelectDsaSignatureHash;
			}
			this.autoSelectDsaSignatureHash = parameter.getBooleanValue();
		}
		else if (parameter.matches("CreateRsaSubkeyForEncrypt")) {
			if (parameter.isQuery()) {
				return "" + this.createRsaSubkeyForEncrypt;
			}
			this.createRsaSubkeyForEncrypt = parameter.getBooleanValue();
		}
		else if (parameter.matches("AllowEmptyPassword")) {
			if (parameter.isQuery()) {
				return "" + this.allowEmptyPassword;
			}
			this.allowEmptyPassword = parameter.getBooleanValue();
		}
		else if (parameter.matches("ChangeSubkeyPassphrase")) {
			if (parameter.isQuery()) {
				return "" + this.changeSubkeyPassphrase;
			}
			this.changeSubkeyPassphrase = parameter.getBooleanValue();
		}
		else if (parameter.matches("UseArgon2")) {
			if (parameter.isQuery()) {
				return "" + this.useArgon2;
			}
			// Enabling Argon2 while FipsMode.enabled is true throws before the field changes;
			// disabling is accepted in either mode.
			if (FipsMode.enabled && parameter.getBooleanValue()) {
				throw new GpgException(
					9999,
																	"Argon2 is not supported in FIPS mode.");
			}
			this.useArgon2 = parameter.getBooleanValue();
		}
		else if (parameter.matches("Argon2Iterations")) {
			if (parameter.isQuery()) {
				return "" + this.argon2Params.iterations;
			}
			this.argon2Params.iterations = parameter.getIntValue();
		}
		else if (parameter.matches("Argon2Parallelism")) {
			if (parameter.isQuery()) {
				return "" + this.argon2Params.parallelism;
			}
			this.argon2Params.parallelism = parameter.getIntValue();
		}
		else if (parameter.matches("Argon2MemorySizeExp")) {
			if (parameter.isQuery()) {
				return "" + this.argon2Params.memorySizeExp;
			}
			this.argon2Params.memorySizeExp = parameter.getIntValue();
		}
		else if (parameter.matches("Revoker") && parameter.isQuery()) {
			return this.getCurrentKey().getRevoker();
		}
		else if (parameter.matches("RevocationCode")) {
			if (parameter.isQuery()) {
				return "" + this.getCurrentKey().getRevocationCode();
			}
			this.revocationCode = parameter.getIntValue();
		}
		else if (parameter.matches("RevocationReason")) {
			if (parameter.isQuery()) {
				return this.getCurrentKey().getRevocationReason();
			}
			this.revocationReason.setText(parameter.getStringValue());
		}
		else if (parameter.matches("UseFIPSCompliantAPI")) {
			// A query is answered by the base class. A set reaches the base handler only when its
			// value differs from FipsMode.enabled. If FipsMode.enabled then reads true, an
			// automatic public key algorithm becomes ECDSA, while an explicit choice such as RSA
			// is kept.
			if (parameter.isQuery()) {
				return super.handleParameter(parameter);
			}
			if (FipsMode.enabled != parameter.getBooleanValue()) {
				super.handleParameter(parameter);
				if (FipsMode.enabled) {
					this.useEcdsaIfAutomatic();
				}
			}
		}
		else if (parameter.matches("ContinueOnInvalidKey")) {
			if (parameter.isQuery()) {
				return "" + this.keyring.getContinueOnInvalidKey();
			}
			// Stored on the keyring itself, not in a field of this class.
			this.keyring.setContinueOnInvalidKey(parameter.getBooleanValue());
		}
		else if (parameter.matches("KeySelectionMethod")) {
			if (parameter.isQuery()) {
				return "" + this.getKeySelectionMethod();
			}
			this.setKeySelectionMethod(parameter.getIntValue());
		}
		else if (parameter.matches("KeyringFormat")) {
			if (parameter.isQuery()) {
				return "" + this.keyringFormat;
			}
			// Changing the format later also changes which default file names the keyring getters
			// return and which names the setters treat as a default.
			this.keyringFormat = parameter.getIntValue();
		}
		else if (parameter.matches("KeyBoxProtectionMode")) {
			if (parameter.isQuery()) {
				return "" + this.keyBoxProtectionMode;
			}
			this.keyBoxProtectionMode = parameter.getIntValue();
		}
		else if (parameter.matches("KeyVersion")) {
			if (parameter.isQuery()) {
				return "" + this.keyVersion;
			}
			this.keyVersion = parameter.getIntValue();
		}
		else if (parameter.matches("SignatureNotationCount")) {
			if (parameter.isQuery()) {
				return "" + this.signatureNotations.size();
			}
			// Setting the count resizes the list. Entries are then addressed by index through the
			// Name and Value settings, which throw code 202 for an index outside the current
			// count.
			this.setSignatureNotationCount(parameter.getIntValue());
		}
		else if (parameter.matches("SignatureNotationName")) {
			int index = parameter.getIndex();
			if (parameter.isQuery()) {
				return this.getSignatureNotation(index).getName();
			}
			this.getSignatureNotation(index).setName(parameter.getStringValue());
		}
		else if (parameter.matches("SignatureNotationValue")) {
			int index = parameter.getIndex();
			if (parameter.isQuery()) {
				return this.getSignatureNotation(index).getValue();
			}
			this.getSignatureNotation(index).setValue(parameter.getStringValue());
		}
		else if (parameter.matches("KeySignatureNotationCount") && parameter.isQuery()) {
			// The KeySignatureNotation settings are read-only views of the current key's
			// notations, loaded on demand through getKeySignatureNotations.
			return "" + this.getKeySignatureNotations().size();
		}
		else if (parameter.matches("KeySignatureNotationName") && parameter.isQuery()) {
			return this.getKeySignatureNotation(parameter.getIndex()).getName();
		}
		else if (parameter.matches("KeySignatureNotationValue") && parameter.isQuery()) {
			return this.getKeySignatureNotation(parameter.getIndex()).getValue();
		}
		else {
			return super.handleParameter(parameter);			
		}
		// Reached only after a successful set.
		return "";
	}	
	
	/**
	 * Applies default settings.
	 */
	private void applyDefaults() {
		// Restores the field defaults, such as a public key length of 3072, a validity of 365, key
		// version 4 and log level 1, which logs info but not debug output. It leaves notations,
		// the keyring, the current key, keyringFormat, keySelectionMethod and every Preferences
		// value as they are.
		this.publicKeySignatureHashAlgorithm.setText("SHA256");
		this.keyEncryptionAlgorithm.setText("AES128");
		this.publicKeyAlgorithm.setText("automatic");
		this.subKeyAlgorithm.clear();
		this.curve.clear();
		this.userIds.clear();
		this.keyServers.clear();
		this.trustedKeys.clear();
		this.publicKeyringFile.clear();
		this.secretKeyringFile.clear();
		this.publicKeyLength = 3072;
		this.subKeyLength = 0;
		this.keyUsage = 15;
		this.subkeyUsage = 12;
		this.keyValidityTime = 365;
		this.keyVersion = 4;
		this.logLevel = 1;
		this.importAllKeys = true;
		this.autoSelectDsaSignatureHash = true;
		this.createRsaSubkeyForEncrypt = true;
		this.allowEmptyPassword = false;
		this.changeSubkeyPassphrase = true;
		this.revocationCode = 0;
		this.revocationReason.clear();
		this.useArgon2 = false;
		this.argon2Params.reset();
	}

	/**
	 * Sets the signature notation count
	 */
	private void setSignatureNotationCount(int value) {
		// Negative counts throw code 202. Shrinking removes entries from the end and growing
		// appends empty notations, so entries below the new count keep their values; for example,
		// going from 3 to 1 removes index 2 and then index 1.
		if (value < 0) {
			throw new GpgException(
				202, "Invalid SignatureNotationCount.");
		}
		while (value < this.signatureNotations.size()) {
			this.signatureNotations.removeElementAt(this.signatureNotations.size() - 1);
		}
		while (value > this.signatureNotations.size()) {
			this.signatureNotations.add(new SignatureNotation());
		}
	}	

	/**
	 * Gets signature notation at the specified index.
	 */
	private SignatureNotation getSignatureNotation(int index) {
		if (index < 0 || index >= this.signatureNotations.size()) {
			throw new GpgException(
				202, "Invalid SignatureNotation index.");
		}
		return (SignatureNotation)this.signatureNotations.get(index);
	}
	
	/**
	 * Gets the signature notation collection of the current key.
	 */
	private Vector getKeySignatureNotations() {
		// The cache is rebuilt only after setCurrentKey has marked it stale. It then takes the
		// Vector that the key's getNotations returns, or stays empty if primaryKey is null.
		if (this.keySignatureNotationsStale) {
			this.keySignatureNotations.clear();
			if (this.primaryKey != null) {
				this.keySignatureNotations = this.primaryKey.getNotations();
			}
			this.keySignatureNotationsStale = false;
		}
		return this.keySignatureNotations;
	}
	
	/**
	 * Gets signature notation at the specified index.
	 */
	private SignatureNotation getKeySignatureNotation(int index) {
		Vector signatureNotations = this.getKeySignatureNotations();
		// Bounds are checked against the refreshed list, so an index that was valid for an earlier
		// key can fail here with code 202.
		if (index < 0 || index >= signatureNotations.size()) {
			throw new GpgException(
				202, "Invalid KeySignatureNotation index.");
		}
		return (SignatureNotation)signatureNotations.get(index);
	}	

	/**
	 * Update to use ECDSA algorithm if automatic.
	 */
	private void useEcdsaIfAutomatic() {	
		// Only the exact text automatic is replaced, because the comparison is case-sensitive.
		if (this.publicKeyAlgorithm.getText().equals("automatic")) {
			this.publicKeyAlgorithm.setText("ECDSA");
		}
	}

	/**
	 * Writes a textual dump of the keyring and the current key.
	 */
	private void describe(TextBuffer result) {		
		// Sections start with fixed header lines that end in CRLF. The key section is left out
		// when primaryKey is null.
		result.append("=Keyring====================\r\n");
		result.append(this.keyring.toString());
		if (this.primaryKey != null) {
			result.append("=Key====================\r\n");
			result.append(this.primaryKey.toString());
		}
	}	
	
	/**
	 * Gets the public keyring file name.
	 */
	private String getPublicKeyringFile() {
		// An empty buffer means the default name for the current keyringFormat, and any format
		// other than GPG yields the KBX default.
		if (this.publicKeyringFile.length() == 0) {
			if (this.keyringFormat == KEYRING_FORMAT_GPG) {
				return DEFAULT_PUBLIC_KEYRING_GPG;
			}
			return DEFAULT_PUBLIC_KEYRING_KBX;
		}
		return this.publicKeyringFile.getText();
	}

	/**
	 * Sets the public keyring file name.
	 */
	private void setPublicKeyringFile(String value) {	
		// A value that compareFileName reports equal to the current format's default is stored as
		// empty, so the getter keeps following the format. For example, with GPG format, setting
		// pubring.gpg clears the buffer, and after a switch to KBX the getter returns pubring.kbx.
		// Any other name is kept as given.
		if ((this.keyringFormat == KEYRING_FORMAT_GPG && 
			compareFileName(DEFAULT_PUBLIC_KEYRING_GPG, value) == 0) || 
			(this.keyringFormat == KEYRING_FORMAT_KBX && 
			compareFileName(DEFAULT_PUBLIC_KEYRING_KBX, value) == 0)) {
			this.publicKeyringFile.clear();
		}
		else {
			this.publicKeyringFile.setText(value);
		}
	}

	/**
	 * Gets the secret keyring file name.	
	 */
	private String getSecretKeyringFile() {
		// Same rule as the public keyring; for any format other than GPG the default is the
		// private-keys-v1.d name.
		if (this.secretKeyringFile.length() == 0) {
			if (this.keyringFormat == KEYRING_FORMAT_GPG) {
				return DEFAULT_SECRET_KEYRING_GPG;
			}
			return DEFAULT_SECRET_KEYRING_KBX;
		}
		return this.secretKeyringFile.getText();
	}	

	/**
	 * Sets the secret keyring file name.	
	 */
	private void setSecretKeyringFile(String value) {	
		// Mirrors setPublicKeyringFile, using the secret keyring defaults.
		if ((this.keyringFormat == KEYRING_FORMAT_GPG && 
			compareFileName(DEFAULT_SECRET_KEYRING_GPG, value) == 0) || 
			(this.keyringFormat == KEYRING_FORMAT_KBX && 
			compareFileName(DEFAULT_SECRET_KEYRING_KBX, value) == 0)) {
			this.secretKeyringFile.clear();
		}
		else {
			this.secretKeyringFile.setText(value);
		}
	}	
	
	@Override
	public void selectKey(String name) {		
        // The attempt is logged before the lookup. If the keyring has no key for the name, error
        // 114 is logged, reported through onError and thrown, and the current key stays unchanged.
        // On success setCurrentKey also marks the notation cache stale.
        TextBuffer buffer = new TextBuffer();
        buffer.setText("Changing current key to \"");
        buffer.append(name);
        buffer.append("\"");

        this.logInfo(buffer.getText());

        Key key = this.keyring.getKey(name);
        if (key == null) {
            this.logError(114, Preferences.getErrorMessage(114));
            throw new GpgException(114, Preferences.getErrorMessage(114));
        }

        this.logInfo("Finished changing key");

        this.setCurrentKey(key);
	}
	
	/**
	 * Logs and forwards a passphrase request for a key.
	 */
	@Override
	public void notifyPassphrase(
		String algorithm, 
		String subKeyId, 
		String subKeyFingerprint, 
		String[] passphrase	) {

		// Passphrase requests go through logPassphraseTrial, which logs at debug level and then
		// queries the listener.
		this.logPassphraseTrial(
			algorithm, subKeyId, subKeyFingerprint, passphrase);
	}
	
	/**
	 * Write a message to the logger. 
	 */
	@Override
	public void logInfo(String message) {
		// Info messages need logLevel 1 or higher, and the default of 1 lets them through.
		if (this.logLevel >= 1) {
			this.forwardLog(message);
		}
	}
	
	/**
	 * Writes a message to the logger.	
	 */
	@Override
	public void logDebug(String message) {
		// Debug messages need logLevel 2 or higher.
		if (this.logLevel >= 2) {
			this.forwardLog(message);
		}
	}
	
	/**
	 * Writes a key to the logger.	
	 */
	@Override
	public void logKey(Key key, boolean isSubKey, boolean isSecretKey) {
		// Keys are logged from level 2 upward, and format gets true as its first argument only
		// from level 3.
		if (this.logLevel >= 2) {
			this.forwardLog(
				key.format(this.logLevel >= 3, isSubKey, isSecretKey));
		}
	}
	
	/**
	 * Determines if the log level has at least the specified level.
	 * @param logLevel
	 */
	@Override
	public boolean isLogLevelAtLeast(int logLevel) {
		return this.logLevel >= logLevel;
	}	
	
	/**
	 * Logs a passphrase trial.
	 * @param algorithm
	 * @param subKeyId
	 * @param subKeyFingerprint
	 * @param passphrase
	 */
	public void logPassphraseTrial(
		String algorithm, 
		String subKeyId, 
		String subKeyFingerprint, 
		String[] passphrase) {

        // The key details are logged only at debug level, but the listener is queried whatever
        // logLevel is, with the passphrase array handed on to onQuery.
        TextBuffer buffer = new TextBuffer();
        buffer.setText("Trying passphrase for key(");
        buffer.append(algorithm);
        buffer.append(", id=");
        buffer.append(subKeyId);
        buffer.append(", fingerprint=");
        buffer.append(subKeyFingerprint);
        buffer.append(")");
        this.logDebug(buffer.getText());				
		this.forwardPassphrase(algorithm, subKeyId, subKeyFingerprint, passphrase);
	}
	
	/**
	 * Logs an error.	
	 */
	public void logError(int errorCode, String errorMessage) {
        // Errors are logged at info level in the form Error[114]: message, and then reported
        // through onError whatever the log level.
        TextBuffer buffer = new TextBuffer();
        buffer.setText("Error[");
        buffer.append(errorCode);
        buffer.append("]: ");
        buffer.append(errorMessage);
        this.logInfo(buffer.getText());				
        this.onError(errorCode, errorMessage);
	}

	/**
	 * Writes an error to the error listener.
	 */
	@Override
	public void onError(
		int errorCode, 
		String errorMessage) {
		
		// Errors reach the listener through onStatus; without a listener they are dropped.
		if (this.callback != null) {
			this.callback.onStatus(errorCode, errorMessage);
		}
	}	
	
	/**
	 * Forwards the request to the passphrase listener. 
	 */
	public void forwardPassphrase(String algorithm, String subKeyId, String subKeyFingerprint, String[] passphrase) {
		if (this.callback != null) {
			this.callback.onQuery(algorithm, subKeyId, subKeyFingerprint, passphrase);
		}
	}
	
	/**
	 * Forwards the log information to the log listener. 
	 */
	public void forwardLog(String message) {
		// Log messages are delivered through the listener's onWarning at every log level.
		if (this.callback != null) {
			this.callback.onWarning(message);
		}		
	}	
	
}
