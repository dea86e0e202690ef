package LorraRex;

/**
* Procedure to log out from Azure DevOps.
*/
public class AzureDevOpsLogout extends BaseProcedure implements ProcedureInterface
{
	@Override
	public void handleRow(ProcedureRequest request) throws ProcessingException
	{
		String url = request.getParameter("url");
		
		// A trailing slash is added so "Logout" is appended as a path segment; the url is required.
		if (url == null)
		{
			throw ErrorFactory.create(new ErrorDetail(ErrorType.SQL, 393219, "The input url is required."));
		}
		if (!url.endsWith("/"))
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
