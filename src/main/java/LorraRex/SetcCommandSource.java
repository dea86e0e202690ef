/*
 * Script statement for the setc element and its prefixed aliases. The alias that matched becomes
 * its name, and resolveName takes the explicit name, or else the parent's value.
 */
package LorraRex;

public class SetcCommandSource extends ScriptStatement {

    /**
     * The four accepted spellings, with or without a prefix.
     */
    static final ScopeResolver SETC_ALIASES = new ScopeResolver( "setc", "rsb:setc", "api:setc", "arc:setc" );
	
	private String setcName = null;

	public SetcCommandSource(ScriptElement element) throws RsbScriptException {
		super(element);
		setcName = SETC_ALIASES.resolveFor(element);
	}

	@Override
	public String getName() {
		return setcName;
	}

	@Override
	protected String resolveName(ContextHolder context) throws ProcessingException {
		String result = "";

		// The parent's value is used only when no explicit name is given; with neither set, the
		// result is "".
		if (explicitName == null && parent != null) {

			result = parent.getValue();

		} else {

			if (explicitName != null) {

				result = explicitName;
			}
		}

		return result;
	}

}
