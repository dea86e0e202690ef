package LorraRex;

/**
 * Driver for "CDS" connections; configuration also replaces the settings with a freshly created,
 * customized set.
 */
public class CdsDriver extends DriverProvider {
	public CdsDriver(ConnectionContext args) {
		super(args);
	}

	@Override
	protected void configure(boolean checkNamespace) throws Exception {
		// Base configuration runs first so initConnection sees the configured state.
		super.configure(checkNamespace);
		initConnection();
	}

	@Override
	public String getDriverName() {
		return "CDS";
	}

	public static boolean isCdsUrl(String url) {
		return !StringUtil.isNullOrEmpty(url) && (StringUtil.startsWithIgnoreCase(url, "CDS") || StringUtil.startsWithIgnoreCase(url, "cdata.jdbc.cds.CDSDriver"));
	}

	private void initConnection() {
		settings = createSettings();
		settings.customized = true;
	}
}
