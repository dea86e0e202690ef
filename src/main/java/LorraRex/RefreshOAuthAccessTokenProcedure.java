package LorraRex;

/**
 * Trades a refresh token (input OAuthRefreshToken, else the connection's) for new tokens.
 */
public class RefreshOAuthAccessTokenProcedure extends GetOAuthAccessTokenProcedure {
  @Override
  public void handleRow(ProcedureRequest request) throws ProcessingException {
    initialize(request);
    // A missing or empty input token falls back to the connection's. The token is URL-encoded
    // because it is sent in a form-encoded body.
    requestToken(request, "grant_type=refresh_token&refresh_token="
        + StringUtil.urlEncode(StringUtil.defaultIfEmpty(request.getParameter("OAuthRefreshToken"), connection.getProperty("OAuthRefreshToken"))));
  }
}
