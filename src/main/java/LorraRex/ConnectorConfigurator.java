package LorraRex;

/**
 * Turns the connection properties into the settings that requests are made with. A connector
 * subclass copies the properties it needs with the add methods and chooses the authentication;
 * complete() then finishes the authentication settings.
 */
public class ConnectorConfigurator {
  protected boolean oauthEnabled;
  protected AuthType authType;
  protected String authorizationUrl;
  protected String tokenUrl;
  private ConnectionInfo props;
  private ResultRow settings;
  private ProcedureRequest request;

  /**
   * prepare clears the authentication fields before complete reads them, so nothing set by an
   * earlier call carries over.
   */
  public void configure(ProcedureRequest request, ConnectionInfo props, ResultRow settings) throws ProcessingException {
    prepare(request, props, settings);
    complete();
  }

  protected void prepare(ProcedureRequest request, ConnectionInfo props, ResultRow settings) {
    this.props = props;
    this.settings = settings;
    this.request = request;
    // These are cleared on every prepare, so complete sees only what this configuration set.
    oauthEnabled = false;
    authType = null;
    authorizationUrl = null;
    tokenUrl = null;
  }

  protected void addProperty(String name) throws ProcessingException {
    addPropertyWithOptions(name, false, false);
  }

  protected void addPropertyChecked(String name, boolean required) throws ProcessingException {
    addPropertyWithOptions(name, required, false);
  }

  /**
   * Copies a property into the settings. A required one must have a value; for a URL the trailing
   * slash is dropped, so that paths can be joined to it with one.
   */
  protected void addPropertyWithOptions(String name, boolean required, boolean isUrl) throws ProcessingException {
    String value = props.getProperty(name);
    // Null and empty both count as missing. A required property then throws error 327683; an
    // optional one is skipped and its setting is left as it was.
    if (StringUtil.isNullOrEmpty(value)) {
      if (required) {
        throw ErrorFactory.create(327683, "The connection property {0} is required.", new Object[]{name});
      }
      return;
    }
    while (isUrl && value.endsWith("/")) {
      value = value.substring(0, value.length() - 1);
    }
    settings.setValue(name, value);
  }

  /**
   * Finishes the authentication settings: with OAuth the access token goes into the token
   * setting; the OAuth operations themselves go without one.
   */
  protected void complete() throws ProcessingException {
    // Without a request there is no operation name to compare.
    String operation = request == null ? null : request.getParameter("operationName");
    // The OAuth operations are how a token is had, so they need none.
    if (authType == AuthType.OAUTH2 && !StringUtil.contains(new String[]{"GetOAuthAuthorizationURL", "GetOAuthAccessToken", "RefreshOAuthAccessToken"}, operation, true)) {
      // The token is required only here. It is also copied into the "token" setting, which
      // requests are made with.
      addPropertyChecked("OAuthAccessToken", true);
      settings.setValue("token", settings.getValue("OAuthAccessToken"));
    }
  }
}
