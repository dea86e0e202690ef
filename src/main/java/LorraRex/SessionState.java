package LorraRex;

/**
 * Holds per-session settings; reset returns each counter to zero and clears every setting.
 */
public class SessionState implements Cloneable 
{
    private int lockCount;
    private SettingValue primaryKey = new SettingValue();
    private SettingValue fastMode = new SettingValue();
    private SettingValue dataFormat = new SettingValue();
    private SettingValue tuningMode = new SettingValue();
    private boolean forwardOnly;
    private SettingValue catalogName = new SettingValue();
    private SettingValue binarySetting = new SettingValue();
    private SettingValue schemaName = new SettingValue();
    private int loadTimeout;
    private SettingValue arrayBindSetting = new SettingValue();
    private SettingValue charSet = new SettingValue();
    private SettingValue nationalCharSet = new SettingValue();
    private SettingValue enableAlterSession = new SettingValue();
    private SettingValue dateFormat = new SettingValue();
    private SettingValue deferSetting = new SettingValue();
    private SettingValue nlsParam = new SettingValue();
    private SettingValue remoteMonitor = new SettingValue();
    private SettingValue monitor = new SettingValue();
    private long lastActivity;
    private int sqlState;
    private SettingValue messageState = new SettingValue();

    public SessionState()
    {
        reset();
    }
    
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
     * These accessors return the primaryKey and fastMode settings as the names.
     */
    public String getPrimaryName()
    {
        return primaryKey.getValue();
    }

    public String getSecondaryName()
    {
        return fastMode.getValue();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // This is a shallow copy: the clone shares its SettingValue objects with the original, so
        // clearing one clears the other.
        return super.clone();
    }
}
