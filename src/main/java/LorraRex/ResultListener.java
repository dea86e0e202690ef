/*
 * Callback interface for script execution events: per-statement start, end, row, error, warning,
 * cancel, skip and close, plus messages, log text, attribute access and overall finish.
 */
package LorraRex;

interface ResultListener 
{
	public void onStart( ScriptStatement statement );
	public void onEnd( ScriptStatement statement );
	public void onRow( ScriptStatement statement );
	public void onError( ScriptStatement statement );
	public void onWarning( ScriptStatement statement );	
	public void onCancel( ScriptStatement statement );
	public void onMessage( String msg );
	public void onFinish();
	public void onSkip( ScriptStatement statement );
	public void onLog( String msg );
	public void onClose( ScriptStatement statement );
	public void onAttribute( ScriptElement element, String attrName );
}
