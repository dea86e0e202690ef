package LorraRex;

/**
 * How requests are authorised: a bearer token from OAuth, or a user and password.
 */
public enum AuthType {
  /**
   * Requests carry a bearer token obtained through OAuth.
   */
  OAUTH2,
  BASIC
}
