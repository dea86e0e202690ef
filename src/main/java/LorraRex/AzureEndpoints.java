package LorraRex;

/**
 * The Azure AD sign-in addresses of each Azure environment.
 */
public class AzureEndpoints {
  private static String host(String environment) throws ProcessingException {
    switch (environment) {
      case "GLOBAL":
        return "https://login.microsoftonline.com";
      case "CHINA":
        return "https://login.chinacloudapi.cn";
      case "USGOVT":
      // Both US government environments share one sign-in host.
      case "USGOVTDOD":
        return "https://login.microsoftonline.us";
      default:
        throw ErrorFactory.create(327683, "Invalid {0} connection String value. Supported values are {1}",
            new Object[]{"AzureEnvironment", "GLOBAL, CHINA, USGOVT, USGOVTDOD"});
    }
  }

  /** The address of a sign-in endpoint; the system property azure.login.url, when set, is the host of every environment. */
  private static String endpoint(String environment, String tenant, int version, String name) throws ProcessingException {
    // host(environment) runs even when the property is set, so an unknown environment always
    // throws. Trailing slashes go: host "h/", tenant t, version 2, token gives
    // h/t/oauth2/v2.0/token.
    return System.getProperty("azure.login.url", host(environment)).replaceAll("/+$", "") + "/" + tenant + (version == 2 ? "/oauth2/v2.0/" : "/oauth2/") + name;
  }

  public static String getAuthorizationUrl(String environment, String tenant, int version) throws ProcessingException {
    return endpoint(environment, tenant, version, "authorize");
  }

  public static String getTokenUrl(String environment, String tenant, int version) throws ProcessingException {
    return endpoint(environment, tenant, version, "token");
  }
}
