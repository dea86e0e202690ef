package LorraRex;

public class SetcCommandSource extends ScriptCommand {

    /**
     * Any of these four element names resolves to the setc command.
     */
    static final ScopeResolver SETC_ALIASES = new ScopeResolver( "setc", "rsb:setc", "api:setc", "arc:setc" );
	
	private String setcName = null;

	public SetcCommandSource(ScriptElement pi) throws ScriptException {
		super(pi);
		setcName = SETC_ALIASES.resolveFor(pi);
	}

	@Override
	public String getName() {
		return setcName;
	}

	@Override
	protected String resolveName(ExecutionContext argContext) throws ProviderException {
		String result = "";

		// An explicit name wins; the parent's value is used only when none is given and a parent
		// exists; otherwise the name is "".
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
