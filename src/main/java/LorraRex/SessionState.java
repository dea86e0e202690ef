/*
 * Per-session settings kept as counters, flags and text buffers. The constructor and reset both
 * return every field to zero, false or empty text. Two getters expose the text of the primaryKey
 * and fastMode buffers. Cloning shares the buffers, so reset on a clone empties the original's
 * text too.
 */
package LorraRex;

public class SessionState implements Cloneable 
{
    private int lockCount;
    private TextBuffer primaryKey = new TextBuffer();
    private TextBuffer fastMode = new TextBuffer();
    private TextBuffer dataFormat = new TextBuffer();
    private TextBuffer tuningMode = new TextBuffer();
    private boolean forwardOnly;
    private TextBuffer catalogName = new TextBuffer();
    private TextBuffer binarySetting = new TextBuffer();
    private TextBuffer schemaName = new TextBuffer();
    private int loadTimeout;
    private TextBuffer arrayBindSetting = new TextBuffer();
    private TextBuffer charSet = new TextBuffer();
    private TextBuffer nationalCharSet = new TextBuffer();
    private TextBuffer enableAlterSession = new TextBuffer();
    private TextBuffer dateFormat = new TextBuffer();
    private TextBuffer deferSetting = new TextBuffer();
    private TextBuffer nlsParam = new TextBuffer();
    private TextBuffer remoteMonitor = new TextBuffer();
    private TextBuffer monitor = new TextBuffer();
    private long lastActivity;
    private int sqlState;
    private TextBuffer messageState = new TextBuffer();

    public SessionState()
    {
        // The fields are already initialized, but going through reset keeps one definition of the
        // empty state.
        reset();
    }
    
    /**
     * Buffers are cleared in place rather than reallocated, so any object sharing a buffer also
     * sees it emptied.
     */
    public void reset()
    {
        lockCount = 0;
        forwardOnly = false;
        loadTimeout = 0;
        lastActivity = 0L;
        sqlState = 0;
        primaryKey.clear();
        fastMode.clear();
        dataFormat.clear();
        tuningMode.clear();
        catalogName.clear();
        binarySetting.clear();
        schemaName.clear();
        arrayBindSetting.clear();
        charSet.clear();
        nationalCharSet.clear();
        enableAlterSession.clear();
        dateFormat.clear();
        deferSetting.clear();
        nlsParam.clear();
        remoteMonitor.clear();
        monitor.clear();
        messageState.clear();
    }

    /**
     * The primary name is the current text of the primaryKey buffer.
     */
    public String getPrimaryName()
    {
        return primaryKey.getText();
    }

    /**
     * The secondary name is the current text of the fastMode buffer.
     */
    public String getSecondaryName()
    {
        return fastMode.getText();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // This is a shallow copy: the clone shares its TextBuffer objects with the original, so
        // clearing one clears the other.
        return super.clone();
    }
}
