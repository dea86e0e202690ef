/*
 * Runs one procedure chosen by the request's "operationName" parameter, handing it the request and
 * the session field. Names are compared ignoring case, in a fixed order. The request is
 * initialized before the parameter is read.
 */
package LorraRex;

/**
 * The operation dispatcher which runs the procedure matching the "operationName" input.
 *
 */
public class ApiOperationDispatcher extends BaseProcedure implements ProcedureInterface {

	@Override
	public void handleRow(ProcedureRequest request) throws ProcessingException {
		// Runs before the operation name is read and before any procedure is started.
		initialize(request);
		String operationName = request.getParameter("operationName");
		
		// The checks run top to bottom and stop at the first match. A name that matches no branch
		// falls through them all, so nothing runs and no error is raised here.
		if (StringUtil.equalsIgnoreCase(operationName, "GetOAuthAccessToken")) {
			// A new procedure object is built on each call, so instances are not shared between
			// requests.
			request.runProcedure(new GetOAuthAccessTokenProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "GetOAuthAuthorizationURL")) {
			request.runProcedure(new GetOAuthAuthorizationUrlProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "RefreshOAuthAccessToken")) {
			request.runProcedure(new RefreshOAuthAccessTokenProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "PerformPatch")) {
			request.runProcedure(new JsonPatchCommand(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "DownloadReleaseLogs")) {
			request.runProcedure(new DownloadReleaseLogsProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "DownloadBuildLogs")) {
			request.runProcedure(new DownloadBuildLogsProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "ExecuteSPNoCallback")) {
			request.runProcedure(new ExecuteSPNoCallbackProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "ExecuteSPCallback")) {
			// The operation name and the class run here differ in form, so the mapping can only be
			// learned from this line.
			request.runProcedure(new BuildPullRequestQuery(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "DownloadBuildReport")) {
			request.runProcedure(new DownloadBuildReportProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "DownloadTestAttachment")) {
			request.runProcedure(new DownloadTestAttachmentProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "PullRequestAttachmentOps")) {
			request.runProcedure(new PullRequestAttachmentOpsProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "RunPipeline")) {
			request.runProcedure(new RunPipelineProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "PushChanges")) {
			request.runProcedure(new AzureDevOpsPush(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "ModifyPullRequest")) {
			request.runProcedure(new ModifyPullRequestProcedure(), session);
		} else if(StringUtil.equalsIgnoreCase(operationName, "CloneOperations")) {
			request.runProcedure(new CloneOperationsProcedure(), session);
		}
	}

	/**
	 * The dispatcher reports an empty string as its name.
	 */
	@Override
	public String getName() {
		return "";
	}
}
