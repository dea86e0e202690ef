package LorraRex;

import java.util.Hashtable;

/**
 * Bundles one operation call's context, session, data source, timeout, payload, status, call type
 * and parameters in final fields. The constructor stores each value as given, and the getters hand
 * them back.
 */
public class OperationCall 
{
	private final ProcedureRequest context;
	private final Session session;
	private final ConnectionInfo dataSource;
	private final int timeout;
	private final Object payload;
	private final int status;
	private final CallType callType;
	/**
	 * Stored by reference, so changes the caller makes to the table later show through
	 * getParameters.
	 */
	private final Hashtable parameters;

	public OperationCall(final ProcedureRequest context,
			final Session session,
			final ConnectionInfo dataSource,
			final int timeout,
			final Object payload,
			final int status,
			final CallType callType,
			final Hashtable parameters)
	{
		this.context = context;
		this.session = session;
		this.dataSource = dataSource;
		this.timeout = timeout;
		this.payload = payload;
		this.status = status;
		this.callType = callType;
		this.parameters = parameters;
	}

	/**
	 * Builds a call with no context, session or data source, timeout 0, status -1 and type
	 * CALL_OPERATION, carrying the method as payload.
	 */
	public static OperationCall forOperation(final String method,
			final Hashtable parameters)
	{
		return new OperationCall(null, null, null, 0, method,
				-1, CallType.CALL_OPERATION, parameters);
	}

	public Session getSession()
	{
		return session;
	}

	public ProcedureRequest getContext()
	{
		return context;
	}

	public ConnectionInfo getDataSource()
	{
		return dataSource;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public Object getPayload()
	{
		return payload;
	}

	public int getStatus()
	{
		return status;
	}

	public Hashtable getParameters()
	{
		return parameters;
	}
}
