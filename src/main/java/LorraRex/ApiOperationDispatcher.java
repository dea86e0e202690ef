package LorraRex;

/**
 * The operation dispatcher which runs the procedure matching the "operationName" input.
 *
 */
public class ApiOperationDispatcher extends BaseProcedure implements ProcedureInterface {

	@Override
	public void handleRow(ProcedureRequest req) throws ProcessingException {
		// Prepare runs first, before the parameter is read from the request.
		initialize(req);
		String operationNameKey = "operationName";
		// The operation name is matched case-insensitively against a fixed list.
		String operationName = req.getParameter(operationNameKey);
		
		// A null or unrecognized operation name matches no branch. The call then returns without
		// running anything or raising an error.
		if (StringUtil.equalsIgnoreCase(operationName, "GetOAuthAccessToken")) {
			// Each call gets a fresh procedure instance that runs with this dispatcher's session.
			req.runProcedure(new GetOAuthAccessTokenProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "GetOAuthAuthorizationURL")) {
			req.runProcedure(new GetOAuthAuthorizationUrlProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "RefreshOAuthAccessToken")) {
			req.runProcedure(new RefreshOAuthAccessTokenProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "PerformPatch")) {
			req.runProcedure(new JsonPatchCommand(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "DownloadReleaseLogs")) {
			req.runProcedure(new DownloadReleaseLogsProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "DownloadBuildLogs")) {
			req.runProcedure(new DownloadBuildLogsProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "ExecuteSPNoCallback")) {
			req.runProcedure(new ExecuteSPNoCallbackProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "ExecuteSPCallback")) {
			req.runProcedure(new BuildPullRequestQuery(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "DownloadBuildReport")) {
			req.runProcedure(new DownloadBuildReportProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "DownloadTestAttachment")) {
			req.runProcedure(new DownloadTestAttachmentProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "PullRequestAttachmentOps")) {
			req.runProcedure(new PullRequestAttachmentOpsProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "RunPipeline")) {
			req.runProcedure(new RunPipelineProcedure(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "PushChanges")) {
			req.runProcedure(new AzureDevOpsPush(), session);
		} else if (StringUtil.equalsIgnoreCase(operationName, "ModifyPullRequest")) {
			req.runProcedure(new ModifyPullRequestProcedure(), session);
		} else if(StringUtil.equalsIgnoreCase(operationName, "CloneOperations")) {
			req.runProcedure(new CloneOperationsProcedure(), session);
		}
	}

	@Override
	public String getName() {
		// The dispatcher reports an empty name.
		return "";
	}
}
