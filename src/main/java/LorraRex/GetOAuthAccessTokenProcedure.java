package LorraRex;

/**
 * Trades the code of a sign-in (input Verifier) for tokens at the token endpoint: the outputs
 * OAuthAccessToken, OAuthRefreshToken and ExpiresIn. The endpoint's error_description is the error.
 */
public class GetOAuthAccessTokenProcedure extends BaseProcedure implements ProcedureInterface {
  public String getName() {
    return "";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    initialize(request);
    // A non-empty input CallbackUrl wins, else the connection's CallbackURL is sent; it must match
    // the one used at sign-in.
    requestToken(request, "grant_type=authorization_code&code=" + StringUtil.urlEncode(request.getParameter("Verifier"))
        + "&redirect_uri=" + StringUtil.urlEncode(StringUtil.defaultIfEmpty(request.getParameter("CallbackUrl"), connection.getProperty("CallbackURL"))));
  }

  /** Posts the grant with the client's id, secret and scope, and gives the tokens as the row. */
  protected void requestToken(ProcedureRequest request, String grant) throws ProcessingException {
    // Set before the call, so a failure's message is taken from error_description.
    errorMessagePaths = new String[]{"/json/error_description"};
    method = "POST";
    httpRequest.setUrl(connector.tokenUrl);
    httpRequest.setContentType("application/x-www-form-urlencoded");
    // Each value is URL-encoded, so an & or = in the secret or scope does not split the form.
    httpRequest.setBody(grant + "&client_id=" + StringUtil.urlEncode(connection.getProperty("OAuthClientId"))
        + "&client_secret=" + StringUtil.urlEncode(connection.getProperty("OAuthClientSecret")) + "&scope=" + StringUtil.urlEncode(settings.getValue("scope")));
    httpRequest.setResultPath("/json");
    // Only the first row of the answer is used.
    ResultRow token = executeRequest(responseParser, settings, httpRequest)[0];
    request.setOutput("OAuthAccessToken", token.getValue("access_token"));
    request.setOutput("OAuthRefreshToken", token.getValue("refresh_token"));
    request.setOutput("ExpiresIn", token.getValue("expires_in"));
    request.pushRow();
  }
}
