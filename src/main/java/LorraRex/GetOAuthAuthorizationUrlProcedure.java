package LorraRex;

/**
 * Gives the address where a user signs in to let the driver act for them: the sign-in endpoint
 * with the connection's OAuthClientId, the callback (input CallbackUrl, else CallbackURL), the
 * scope and the input State.
 */
public class GetOAuthAuthorizationUrlProcedure extends BaseProcedure implements ProcedureInterface {
  public String getName() {
    return "";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    initialize(request);
    String state = request.getParameter("State");
    // Every value is URL-encoded. State is added only when not null, so an empty state still
    // appears as &state=.
    request.setOutput("URL", connector.authorizationUrl + "?client_id=" + StringUtil.urlEncode(connection.getProperty("OAuthClientId"))
        + "&response_type=code&redirect_uri=" + StringUtil.urlEncode(StringUtil.defaultIfEmpty(request.getParameter("CallbackUrl"), connection.getProperty("CallbackURL")))
        + "&scope=" + StringUtil.urlEncode(settings.getValue("scope")) + (state == null ? "" : "&state=" + StringUtil.urlEncode(state)));
    request.pushRow();
  }
}
