/*
 * Defines a SQL dialect that reports its product name as Dynamics365. After the base
 * initialization it installs a new options object with dynamics mode turned on. A static check
 * tells from a URL whether this dialect applies.
 */
package LorraRex;

public class Dynamics365Connector extends SqlDialect {
    public Dynamics365Connector(ConnectionContext context) {
        super(context);
    }
  
    @Override
    public String getProductName() {
        return "Dynamics365";
    }
      
    @Override
    protected void initialize(boolean parseMetaData) throws Exception {
        super.initialize(parseMetaData);
        applyDynamicsSettings();
    }

    /**
     * Null or empty URLs are rejected before either substring test.
     */
    public static boolean isDynamics365Url(String url) {
        if (StringUtil.isNullOrEmpty(url)) return false;
        return (StringUtil.contains(url, "Dynamics365", true) || StringUtil.contains(url, "cdata.jdbc.dynamics365.Dynamics365Driver", true));
    }
    
    private void applyDynamicsSettings() {

        // This runs after super.initialize, so the new options object replaces whatever the base
        // step left in options.
        options = createOptions();
        options.dynamicsMode = true;

    }

}
