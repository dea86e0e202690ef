package LorraRex;

import java.security.PrivilegedAction;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/**
 * Wrapper around Java GSS API to process GSS/SPNEGO tokens. The tokens are accepted
 * as the subject of the login context.
 */
class GssAcceptor
{

	// Java GSS objects.
	private GSSContext gssContext = null;
	/**
	 * Must be set before acceptToken is called, since its subject is used there.
	 */
	private LoginContext loginContext = null;

	private String user="";
	private String domain="";
	private String servicePrincipal="";
	private String serviceHost="";

	public void setServicePrincipal(String servicePrincipal)
	{
		this.servicePrincipal = servicePrincipal;
	}
	public void setServiceHost(String host)
	{
		this.serviceHost = host;
	}

	/**
	 * Sets the login context of the service, whose subject holds the service's keys.
	 */
	public void setLoginContext(LoginContext loginContext)
	{
		this.loginContext = loginContext;
	}

	/**
	 * Validate the GSS token from a client.
	 *
	 * @param token byte array from client, either an SPNEGO or NegTokenInit GSS token
	 * @return the token to send back to the client, or null if there is none
	 */
	public byte[] acceptToken(final byte[] token)
	{
		try
		{
			// The subject comes from the login context of the logged in user.
			final GssException[] Errors = new GssException[1];

			// Runs the accept step as the login context's subject so GSS can use that subject's
			// credentials.
			byte[] val  = Subject.doAs(this.loginContext.getSubject(), new PrivilegedAction<byte[]>() {

			    public byte[] run() {
						return accept();
					}
					private byte[] accept() {
						try
						{
							if(gssContext==null)
							{

								GSSManager manager = GSSManager.getInstance();

								// A null credential makes the context accept with the default
								// credentials of the current subject.
								gssContext = manager.createContext((GSSCredential) null);
							}
							// The same context is reused on later calls, so multi-round exchanges
							// continue where they left off.
							byte[] val = gssContext.acceptSecContext(token, 0, token.length);
							return val;
						}
						catch(Exception e)
						{
							// Exceptions cannot leave run, so they are stored here and rethrown
							// after doAs returns.
							Errors[0] = new GssException(e);
						}
						return null;
					}

				});
			if(Errors[0]!=null) throw Errors[0];

			return val;
		}
		catch(Exception e)
		{
			// Every failure, including the stored one, ends up wrapped in a GssException.
			throw new GssException(e);
		}
	}

	public boolean isContextEstablished()
	{
		// Returns true when no token has yet been accepted, since no context exists.
		return (gssContext==null) ? true: gssContext.isEstablished();
	}

}
