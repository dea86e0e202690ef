/*
 * Holds proxy connection settings and serialises user and password into an authorization string.
 * Most setters refuse changes while the connected flag is set and map null to an empty string.
 * Setting the user or password rebuilds authorization, replacing any value set directly. equals
 * and hashCode use the same ten fields and leave out connected and secure.
 */
package LorraRex;

import java.util.Objects;

public class ProxySettings extends BaseSettings
{

	/**
	 * Only setConnected changes this; while it is true most setters throw.
	 */
	private boolean connected = false;
	private String authorization = "";
	private String host = "";
	private String password = "";
	private int port = 0;
	/**
	 * Set through setType, which may also pick a default port.
	 */
	private int type = 0;
	private String user = "";

	private boolean autoDetect = false;

	private String nonProxyHosts = "";
	private String proxyRealm = "";

	private boolean useProxy = true;
	private boolean secure = false;


	public String getAuthorization()
	{
		return authorization;
	}

	public String getHost()
	{
		return host;
	}

	public String getPassword()
	{
		return password;
	}

	public int getPort()
	{
		return port;
	}

	public int getType()
	{
		return type;
	}

	public String getUser()
	{
		return user;
	}

	public boolean isConnected()
	{
		return this.connected;
	}

	public boolean isAutoDetect()
	{
		return autoDetect;
	}

	public boolean isSecure()
	{
		return secure;
	}


	public String getNonProxyHosts()
	{
		return nonProxyHosts;
	}

	public String getProxyRealm()
	{
		return proxyRealm;
	}

	public void setAuthorization(String newAuthorization)
			throws ProxyException
	{

		if (connected)
		{
			throw new ProxyException(211,
					"Cannot change Firewall Authorization while connected.");
		}
		// Overwritten by the next setUser or setPassword call, so set it after the credentials.
		this.authorization = (newAuthorization == null ? "" : newAuthorization);

	}

	public void setHost(String newHost)
	{

		if (connected)
		{
			throw new ProxyException(211,
					"Cannot change Firewall Host while connected.");
		}
		this.host = (newHost == null ? "" : newHost);

	}

	public void setPassword(String newPassword)
	{

		if (connected)
		{
			throw new ProxyException(211,
					"Cannot change Firewall Password while connected.");
		}
		this.password = (newPassword == null ? "" : newPassword);
		encodeCredentials();

	}

	public void setPort(int newPort)
	{

		if (connected)
		{
			throw new ProxyException(211,
					"Cannot change Firewall Port while connected.");
		}
		this.port = newPort;

	}

	public void setType(int newType)
	{

		if (connected)
		{
			throw new ProxyException(211,
					"Cannot change Firewall Type while connected.");
		}
		this.type = newType;
		// A port is filled in only if none was set and the type is non-zero: type 1 gives 80, any
		// other non-zero type gives 1080.
		if (this.port == 0 && newType != 0)
		{
			this.port = newType == 1 ? 80 : 1080;
		}

	}

	public void setUser(String newUser)
	{

		if (connected)
		{
			throw new ProxyException(211,
					"Cannot change Firewall User while connected.");
		}
		this.user = (newUser == null ? "" : newUser);
		encodeCredentials();

	}

	public void setAutoDetect(boolean newAutoDetect)
	{

		// The platform check runs before the connected check, so an unsupported platform gets that
		// error even while connected.
		if (newAutoDetect && !Platform.supports(PlatformFeature.FIREWALL_AUTO_DETECT))
		{
			throw new ProxyException(702,
					"Automatic firewall detection functionality is not available in android.");

		}

		if (connected)
		{
			throw new ProxyException(211,
					"Cannot change Firewall AutoDetect while connected.");
		}
		this.autoDetect = newAutoDetect;
	}


	public void setNonProxyHosts(String nonProxyHosts)
	{
		// Unlike the other setters, these two have no connected check and store null as given.
		this.nonProxyHosts = nonProxyHosts;
	}

	public void setProxyRealm(String proxyRealm)
	{
		this.proxyRealm = proxyRealm;
	}

	private void encodeCredentials()
	{
		// With both empty the authorization is cleared; with either one set, "user:password" is
		// encoded.
		if (user.length() == 0 && password.length() == 0)
		{
			this.authorization = "";
		} else
		{
			CredentialEncoder encoder =
					new CredentialEncoder(null,
							new Object()
					);
			encoder.setMode(1);
			encoder.setLimit(65535);
			encoder.setInput(Platform.toBytes(user + ":" + password));
			try
			{
				// A ProxyException from encode is caught, and whatever result the encoder holds is
				// still stored.
				encoder.encode(2);
			} catch (ProxyException ignored)
			{
			}

			this.authorization = Platform.encodeToString(encoder.getResult());
		}
	}

	public boolean isUseProxy()
	{
		return useProxy;
	}

	public void setUseProxy(boolean useProxy)
	{
		this.useProxy = useProxy;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		if (!(obj instanceof ProxySettings))
			return false;

		ProxySettings other = (ProxySettings) obj;

		// Compares the same fields as hashCode, so equal objects hash alike.
		return this.authorization.equals(other.authorization) &&
				this.host.equals(other.host) &&
				this.password.equals(other.password) &&
				this.user.equals(other.user) &&
				this.nonProxyHosts.equals(other.nonProxyHosts) &&
				this.proxyRealm.equals(other.proxyRealm) &&
				this.autoDetect == other.autoDetect &&
				this.port == other.port &&
				this.type == other.type &&
				this.useProxy == other.useProxy;

	}

	@Override
	public int hashCode()
	{
		return Objects.hash(authorization, host, password, user, nonProxyHosts, proxyRealm, autoDetect, port, type, useProxy);
	}
}
