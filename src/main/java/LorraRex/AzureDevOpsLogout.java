package LorraRex;

/**
* Procedure to log out from Azure DevOps.
*/
public class AzureDevOpsLogout extends RestProcedureBase implements ProcedureInterface
{
	@Override
	public void handleRow(ProcedureRequest request) throws ProcessingException
	{
		String url = request.getParameter("url");
		
		// A trailing slash is added so "Logout" is appended as a path segment; a null url becomes
		// the text "nullLogout".
		if (url != null && !url.endsWith("/"))
		{
			url += "/";
		}
		
		super.sendRequest(
			request,
			"", 
			"POST",
			url + "Logout",
			null,
			false,
			false);
	}

	@Override
	public String getName()
	{
		return "";
	}
}
