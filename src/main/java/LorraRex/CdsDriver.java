/*
 * SQL dialect that reports "CDS" as its product name. After base initialization it swaps in a
 * fresh options set marked as customized, and isCdsUrl recognizes URLs by either of two prefixes.
 */
package LorraRex;

public class CdsDriver extends SqlDialect {
	public CdsDriver(ConnectionContext context) {
		super(context);
	}

	@Override
	protected void initialize(boolean checkNamespace) throws Exception {
		super.initialize(checkNamespace);
		initConnection();
	}

	@Override
	public String getProductName() {
		return "CDS";
	}

	public static boolean isCdsUrl(String url) {
		return !StringUtil.isNullOrEmpty(url) && (StringUtil.startsWith(url, "CDS", true) || StringUtil.startsWith(url, "cdata.jdbc.cds.CDSDriver", true));
	}

	private void initConnection() {
		options = createOptions();
		options.customized = true;
	}
}
