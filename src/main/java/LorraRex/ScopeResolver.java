/*
 * Maps a scheme name to one of three configured values: "rsb", "api" and "arc" each pick their own
 * value. Any other scheme gets "scheme:" plus the default value. resolveFor takes the scheme from
 * a context, and resolveValue parses it from a scope string through schemeOf; both use "rsb" when
 * none is given. Static helpers split, test and add these prefixes, and matches compares an option
 * with the default value and the aliases.
 */
package LorraRex;

public class ScopeResolver {

	private String defaultValue = null;
	private String rsbValue = null;
	private String apiValue = null;
	private String arcValue = null;
	private String[] aliases = null;

	public ScopeResolver(String defaultValue, String rsbValue, String apiValue, String arcValue, String... aliases) {
		this.defaultValue = defaultValue;
		this.rsbValue = rsbValue;
		this.apiValue = apiValue;
		this.arcValue = arcValue;
		this.aliases = aliases;
	}

	public String resolveFor(ScopeContext ctx) {
		String scheme = "rsb";
		if (ctx != null && !StringUtil.isNullOrEmpty(ctx.getScheme())) {
			scheme = ctx.getScheme();
		}
		String value = null;
		if ("rsb".equals(scheme)) {
			value = this.rsbValue;
		} else if ("api".equals(scheme)) {
			value = this.apiValue;
		} else if ("arc".equals(scheme)) {
			value = this.arcValue;
		} else {
			value = scheme + ":" + this.defaultValue;
		}
		
		// This fallback runs only when the chosen value is null or empty. For example, scheme
		// "rsb" with rsbValue null and a context value "x" gives "rsb:x"; with a null context it
		// gives "rsb:" plus the default value.
		if (StringUtil.isNullOrEmpty(value)) {
			value = scheme + ":" + ((ctx == null) ? this.defaultValue : ctx.getValue());
		}
		return value;
	}

	/**
	 * Unlike resolveFor there is no fallback here, so a known scheme whose configured value is
	 * null returns null.
	 */
	public String resolveValue(String scope) {
		String scheme = ScopeResolver.schemeOf(scope);
		String value = null;
		if ("rsb".equals(scheme)) {
			value = this.rsbValue;
		} else if ("api".equals(scheme)) {
			value = this.apiValue;
		} else if ("arc".equals(scheme)) {
			value = this.arcValue;
		} else {
			value = scheme + ":" + this.defaultValue;
		}
		return value;
	}

	/**
	 * Compares against the default value first and then each alias using StringUtil.equalsIgnoreCase. A
	 * null option never matches.
	 */
	public boolean matches(String scopeOption) {
		if(scopeOption == null) {
			return false;
		}
		if (StringUtil.equalsIgnoreCase(scopeOption, this.defaultValue)) {
			return true;
		}
		if (aliases != null) {
			for (int i = 0; i < aliases.length; i = i + 1) {
				if (StringUtil.equalsIgnoreCase(scopeOption, aliases[i])) {
					return true;
				}
			}
		}
		return false;
	}

	public static String schemeOf(String scope) {
		String scheme = "rsb";
		if (!StringUtil.isNullOrEmpty(scope)) {
			int idx = scope.indexOf(":");
			// idx > 0 makes a leading colon count as no scheme. So "api:foo" gives "api", while
			// ":foo", "foo" and an empty string all keep "rsb".
			if (idx > 0) {
				scheme = scope.substring(0, idx);
			}
		}
		return scheme;
	}

	/**
	 * Only the three fixed prefixes count; the match is case-sensitive, so "API:x" is not scoped.
	 */
	public static boolean isScoped(String name) {
		return (name != null) && (name.startsWith("rsb:") || name.startsWith("api:") || name.startsWith("arc:"));
	}

	/**
	 * The scheme argument goes through schemeOf, so qualify("api:x", "n") gives "api:n" and an
	 * empty scheme gives "rsb:n". A null or empty name comes back unchanged.
	 */
	public static String qualify(String scheme, String name) {
		if(StringUtil.isNullOrEmpty(name)) {
			return name;
		}
		return ScopeResolver.schemeOf(scheme) + ":" + name;
	}

	public static void registerPrefixes(PrefixRegistry reg) {
		if (reg == null) {
			return;
		}
		reg.addPrefix("rsb:");
		reg.addPrefix("api:");
		reg.addPrefix("arc:");
	}

}
