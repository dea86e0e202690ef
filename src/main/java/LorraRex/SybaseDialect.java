package LorraRex;

/**
 * {@link SybaseDialect} provides the dialect name and the unsigned data types
 * for Sybase.
 */

public class SybaseDialect extends SqlDialect {
	public SybaseDialect(ConnectionContext context) {
		super(context);
	}

	@Override
	public String getProductName() {
		return "Sybase";
	}

	/**
	 * The check is a case-insensitive substring match on the URL. Null or empty URLs are never
	 * Sybase.
	 */
	public static boolean isSybaseUrl(String url) {
		return !StringUtil.isNullOrEmpty(url) && (StringUtil.contains(url, "sybase", true)
				|| StringUtil.contains(url, "cdata.jdbc.sybase.SybaseDriver", true));
	}

	/**
	 * UNSIGNED BIGINT, UNSIGNED INT, UNSIGNED INTEGER and TINYINT are treated as
	 * unsigned types.
	 **/
	@Override
	protected boolean isUnsignedType(String col) {
		// Matches are whole-string and case-insensitive. Plain TINYINT counts as unsigned, while
		// other spellings such as "UNSIGNED SMALLINT" do not.
		if (StringUtil.equalsIgnoreCase(col, "UNSIGNED BIGINT")) {
			return true;
		} else if (StringUtil.equalsIgnoreCase(col, "UNSIGNED INT")
				|| StringUtil.equalsIgnoreCase(col, "UNSIGNED INTEGER")) {
			return true;
		} else if (StringUtil.equalsIgnoreCase(col, "TINYINT")) {
			return true;
		}

		return false;
	}
}
