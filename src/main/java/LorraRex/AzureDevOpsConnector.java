/*
 * Builds the connection settings for an Azure DevOps data source before the request runs. The code
 * calls prepare first and complete last, and registers properties in between. It checks the
 * service API version, then picks an authentication setup from the edition and the auth scheme. An
 * Analytics query may then have its request URL rewritten. Each branch writes its credential or
 * OAuth values into the settings row, and the code after the branches reads some of them back.
 */
package LorraRex;

public class AzureDevOpsConnector extends ConnectorConfigurator {
	
	@Override
	public void configure( ProcedureRequest request, ConnectionInfo props, ResultRow settings )
			throws ProcessingException {
		
		// prepare must run before any addProperty call and before settings is read or written;
		// complete closes the sequence at the end of the method.
		prepare(request, props, settings);
        
        addPropertyChecked("Organization", true);
        addProperty("ProjectId");
        addProperty("authscheme");
        addProperty("AzureDevOpsEdition");
        
        // The value must match one of these strings exactly. For example, "7.1" passes, while
        // "6.1" or a missing value throws, and the message lists "5.1, 6.0, 7.1, 7.2".
        String[] supportedVersions = new String[]{"5.1", "6.0", "7.1", "7.2"};
        if (!StringUtil.contains(supportedVersions, props.getProperty("AzureDevOpsServiceAPI") ))
        {
            throw ErrorFactory.create( 327683, "Invalid {0} connection String value. Supported values are {1}", 
            		new Object[]{"AzureDevOpsServiceAPI", String.join(", ", supportedVersions)});
        }
        
        // The edition is tested before the scheme, so an on-premise connection never reaches the
        // AzureAD or cloud Basic branches. Any scheme other than Basic is rejected here.
        if(StringUtil.equalsIgnoreCase(props.getProperty("AzureDevOpsEdition"), "AzureDevOps OnPremise")) 
        {
            if(!StringUtil.equalsIgnoreCase(props.getProperty("authscheme"), "Basic"))
            	throw ErrorFactory.create( 327683, "On Premise Edition supports only Basic Auth Scheme.", new Object[0]);
            
            addPropertyWithOptions("URL", true, true);
            addPropertyChecked("user", true);
            addPropertyChecked("PersonalAccessToken", true);
            
            // On premise, the personal access token is sent as the password alongside the given
            // user name.
            settings.setValue("user", props.getProperty("user"));
            settings.setValue("password", props.getProperty("PersonalAccessToken"));
            
        }else if( StringUtil.equalsIgnoreCase(props.getProperty("authscheme"), "AzureAD") )
        { 
            addProperty("AzureTenant");
            addProperty("AzureEnvironment");
            
            oauthEnabled = true;
            authType = AuthType.OAUTH2;
            authorizationUrl = AzureEndpoints.getAuthorizationUrl( StringUtil.defaultIfEmpty(props.getProperty("AzureEnvironment"), "GLOBAL").toUpperCase(), 
            					StringUtil.defaultIfEmpty(props.getProperty("AzureTenant"), "common"), 2 );
            
            tokenUrl = AzureEndpoints.getTokenUrl( StringUtil.defaultIfEmpty(props.getProperty("AzureEnvironment"), "GLOBAL").toUpperCase(), 
							StringUtil.defaultIfEmpty(props.getProperty("AzureTenant"), "common"), 2 );
            
            // The scope asks for the service's default permissions plus offline access.
            settings.setValue("scope", "https://app.vssps.visualstudio.com/.default offline_access");
            
        }else if( StringUtil.equalsIgnoreCase(props.getProperty("authscheme"), "Basic") )
        {
            addPropertyChecked("PersonalAccessToken", true);
            authType = AuthType.BASIC;
            
            settings.setValue("password", props.getProperty("PersonalAccessToken"));
        }
        
        // The WorkItemIds table is left out, so it keeps whatever URL the earlier steps produced.
        if(StringUtil.equalsIgnoreCase(props.getProperty("schema"), "Analytics") 
        		&& !StringUtil.equalsIgnoreCase(request.getParameter("table"), "WorkItemIds") )
        {
            if(StringUtil.isNullOrEmpty(settings.getValue("projectid")))
            {
                // With no project id, on premise keeps its own URL and the cloud uses the bare
                // analytics host root, which ends with a slash.
                settings.setValue("url", 
                		(StringUtil.equalsIgnoreCase(props.getProperty("AzureDevOpsEdition"), "AzureDevOps OnPremise") ? settings.getValue("url") : 
                			"https://analytics.dev.azure.com/"));
            
            }else
            {
                // With a project id, the base has no trailing slash, and the organization, project
                // and OData path are added. For example, organization "acme" and project "p1" give
                // base + "/acme/p1/_odata/v4.0-preview".
                settings.setValue("url", (StringUtil.equalsIgnoreCase(props.getProperty("AzureDevOpsEdition"), "AzureDevOps OnPremise") ? settings.getValue("url") : 
                	"https://analytics.dev.azure.com") + 
                    "/" + settings.getValue("Organization") + "/" + settings.getValue("projectid") + "/_odata/v4.0-preview");
            }
        }
		complete();
	}
}
