package LorraRex;

public class Dynamics365Connector extends ConnectorProfile {
    public Dynamics365Connector(ConnectionProperties cb) {
        super(cb);
    }
  
    @Override
    public String getName() {
        return "Dynamics365";
    }
      
    @Override
    protected void initialize(boolean parseMetaData) throws Exception {
        super.initialize(parseMetaData);
        applyDynamicsSettings();
    }

    /**
     * Matches case-insensitively on substrings anywhere in the URL; null or empty returns false.
     */
    public static boolean isDynamics365Url(String url) {
        if (StringUtil.isEmpty(url)) return false;
        return (StringUtil.containsIgnoreCase(url, "Dynamics365") || StringUtil.containsIgnoreCase(url, "cdata.jdbc.dynamics365.Dynamics365Driver"));
    }
    
    private void applyDynamicsSettings() {

        // Runs after super.initialize, so it replaces any options object the base class created.
        options = createOptions();
        options.dynamicsMode = true;

    }

}
