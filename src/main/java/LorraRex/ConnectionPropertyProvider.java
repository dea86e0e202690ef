package LorraRex;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Provides the properties of a connection.
 */
public class ConnectionPropertyProvider implements PropertyProvider {

	/** The connection. */
	ConnectionInfo connection;

	/**
	 * Instantiates a new connection property provider.
	 *
	 * @param connection
	 *            the connection
	 */
	public ConnectionPropertyProvider(ConnectionInfo connection) {
		this.connection = connection;
	}

	@Override
	public Vector getValues(String key) {
		String s;

		// _hashcode and _defaultlocation are matched case-sensitively, while connectionobject
		// ignores case.
		if (key.equals("_hashcode")) {
			s = connection.getHashCode();
		}
		else if (key.equalsIgnoreCase("connectionobject")) {
			s = this.connection.getConnectionObject();
		}
		else if (key.equals("_defaultlocation")){
			s = connection.getProperty("Location");
			// With no Location set, the parent folder of the connection file is used instead;
			// failures there leave s null.
			if (s == null || s.length() <= 0) {
				try {
					s = new File(connection.getFilePath()).getParent();
				} catch (Exception e) { /* don't care */ }
			}
			else if (s.startsWith("file://")) {
				// A file URI in Location is turned into a plain path.
				s = StringUtil.fileUriToPath(s);
			}
		}
		else {  // for normal connection fields
			s = connection.getProperty(key);
		}

		// A missing value returns null rather than an empty vector; otherwise the vector holds
		// exactly one element.
		if (null == s)
			return null;
		Vector<String> vector = new Vector<String>();
		vector.add(s);
		return vector;
	}

	/**
	 * Sets the value. The connection provider only supports special
	 * purpose settings starting with _, other than _hashcode.
	 *
	 * @param key            The name of the value to set.
	 * @param value            The value to set into the value field.
	 * @return The value set, or null if the key is not handled.
	 */
	@Override
	public String setValue(String key, String value) {
		// _hashcode is rejected so the connection's hash value cannot be overwritten through this
		// provider.
		if (key.startsWith("_") && !key.equals("_hashcode")) {
			connection.setProperty(key, value);
			return value;
		}

		// other keys are not handled here
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String[] getKeys() {
		List<String> names = connection.getPropertyNames();
		// connectionobject is listed because getValues handles it even though it is not a stored
		// property name.
		names.add("connectionobject");
		return names.toArray(new String[names.size()]);
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return "_connection";
	}

}
