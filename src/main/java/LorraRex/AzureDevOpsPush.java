/*
 * Pushes one commit of file changes to an Azure DevOps Git repository through its REST pushes
 * endpoint. handleRow builds the request URL from settings and parameters. buildChangesJson turns
 * the rows of a temp table into a changes array, and buildPushBody adds the ref update and the
 * commit comment before the body is serialized. The JSON response is checked for an error message
 * first; if there is none, storeResponseFields copies push and commit details into outputs and a
 * single row is pushed.
 */
package LorraRex;

public class AzureDevOpsPush extends BaseProcedure implements ProcedureInterface {

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void handleRow(ProcedureRequest procedure) throws ProcessingException {
        // Runs first, ahead of every read of this.settings and this.session below.
        this.initialize(procedure);
        String pushesUrl;
        final String organization = this.settings.getValue("Organization");
        final String projectId = procedure.getParameter("ProjectId");
        final String repositoryId = procedure.getParameter("RepositoryId");
        // With no ProjectId the project segment is dropped from the path. For example,
        // Organization org and RepositoryId repo yield .../org/_apis/git/repositories/repo/pushes,
        // while adding ProjectId proj yields .../org/proj/_apis/git/repositories/repo/pushes.
        if (StringUtil.isNullOrEmpty(projectId)) {
            // An empty url setting falls back to the public Azure DevOps host; a non-empty url
            // becomes the base that the organization path is appended to.
            pushesUrl = StringUtil.format(((StringUtil.isNullOrEmpty(this.settings.getValue("url")) ? "https://dev.azure.com" : this.settings.getValue("url")) + "/{0}/_apis/git/repositories/{1}/pushes?api-version=7.0"), new String[] { organization, repositoryId });
        }
        else {
            pushesUrl = StringUtil.format(((StringUtil.isNullOrEmpty(this.settings.getValue("url")) ? "https://dev.azure.com" : this.settings.getValue("url")) + "/{0}/{1}/_apis/git/repositories/{2}/pushes?api-version=7.0"), new String[] { organization, projectId, repositoryId });
        }
        final HttpRequest httpRequest = new HttpRequest(this.settings, ProcedureParser.parseRequestType(procedure));
        httpRequest.setUrl(pushesUrl);
        httpRequest.setContentType("application/json");
        // Called after the URL and content type are set and before the connection is built from
        // the request.
        this.prepareRequest(httpRequest);
        final HttpConnection call = new HttpConnection(httpRequest);
        // The temp table and any content files are read here, before the POST, so a failure while
        // reading them stops the row before anything is sent.
        String changesJson = buildChangesJson(procedure, this.session);
        call.setBody(changesJson);
        String output = "";
        try {
            // close runs in finally, so the connection is released even when execute throws; that
            // exception then propagates and no response is parsed.
            output = new HttpExecutor().execute(call, "POST");
        }
        finally {
            call.close();
        }
        JsonReader jsonReader = new JsonReader();
        jsonReader.setLenient(true);
        jsonReader.load(output);
        jsonReader.parse();
        // A top-level message field is treated as a service error. Its typeName and message are
        // joined, so typeName X and message Y give "X: Y", and then thrown, which means no outputs
        // are stored and no row is pushed.
        if (jsonReader.hasPath("/json/message")) {
            jsonReader.seek("/json/message");
            final String message = StringUtil.unquote(jsonReader.readValue(), true);
            jsonReader.seek("/json/typeName");
            final String typeName = StringUtil.unquote(jsonReader.readValue(), true);
            ErrorDetail errorDetail = new ErrorDetail(typeName + ": " + message);
            throw ErrorFactory.create(errorDetail);
        }
        storeResponseFields(jsonReader, procedure);
        // Emits exactly one output row per request, after every output field has been set.
        procedure.pushRow();
    }

	/**
	 * Reads the temp table named by the ChangesAggregate parameter and writes each of its rows as
	 * one entry of commits[0].changes, then hands the builder to buildPushBody. A missing
	 * parameter or an empty table adds no changes, but the body is still built and returned. Any
	 * exception raised while reading the rows is wrapped by ErrorFactory.
	 */
	private static String buildChangesJson(ProcedureRequest procedure, Session session) throws ProcessingException {
        final String[] changeTypes = { 
        		"ChangesAggregate" };
        // X is the placeholder for the row index, and this template holds only one X.
        final String baseFields = "/commits[0]/changes[X]/";
        final JsonBuilder builder = new JsonBuilder();
        for (int i = 0; i < changeTypes.length; ++i) {
            final String changeType = changeTypes[i];
            if (!StringUtil.isNullOrEmpty(procedure.getParameter(changeType))) {
                ResultRow[] rows;
                try {
                    rows = TempTableReader.readRows(session, procedure.getParameter(changeType), changeType, "", false, true);
                    // continue moves on to the next change type and adds nothing for this one.
                    if (rows.length == 0) {
                    	continue;
                    }
                }
                catch (Exception ex) {
                    throw ErrorFactory.wrap(ex);
                }
                for (int j = 0; j < rows.length; ++j) {
                    final ResultRow changeRow = rows[j];
                    String[] keys = changeRow.getKeys();
                    for (int k = 0; k < keys.length; ++k) {
                        String fieldName;
                        final String key = keys[k];
                        // Row j fills changes[j], so the array indexes follow the row order of the
                        // table.
                        final String substitutedFields = StringUtil.replace(baseFields, "X", StringUtil.intToText(j));
                        String fieldValue;
                        // Ordinary columns map directly to JSON paths, with underscores and dots
                        // both becoming path separators. For example, key item_path on row 2
                        // becomes /json/commits[0]/changes[2]/item/path.
                        if (!StringUtil.equalsIgnoreCase(key, "newContent.contentPath") && !StringUtil.equalsIgnoreCase(key, "newContent_contentPath")) {
                            fieldValue = changeRow.getValue(key);
                            final String jsonField = StringUtil.replace(key, "_", ".");
                            fieldName = "/json/" + substitutedFields + StringUtil.replace(jsonField, ".", "/");
                        }
                        else {
                        	// The content path names a local file, so a diskio permission check
                        	// runs before any file is read. The value is written under
                        	// newContent/content rather than under the column's own name.
                        	session.check("diskio", "PushChanges");
                            final String filePath = changeRow.getValue(key);
                            final String contentField = StringUtil.replace("newContent.content", ".", "/");
                            fieldName = "/json/" + substitutedFields + contentField;
                            // If either spelling of the content type column equals rawtext
                            // (case-insensitive), the file text is sent as it is. Any other or
                            // missing type sends the Base64 encoding of what resolveField returns
                            // for the path.
                            if (StringUtil.equalsIgnoreCase(changeRow.getValue("newContent.contenttype"), "rawtext") || StringUtil.equalsIgnoreCase(changeRow.getValue("newContent_contenttype"), "rawtext")) {
                            	fieldValue = StringUtil.readFile(filePath);
                            }
                            else {
                                fieldValue = StringUtil.toBase64(StringUtil.resolveField(procedure, filePath));
                            }
                        }
                        // Every value is typed as a string, including values that look like
                        // numbers.
                        builder.put(fieldName, fieldValue, ValueType.STRING);
                    }
                }
            }
        }
        return buildPushBody(procedure, builder);
    }

	/**
	 * Adds a single ref update (branch name and expected old object id) and the commit comment
	 * next to the changes already in the builder, then serializes the whole body. All three
	 * parameters are written as strings.
	 */
	private static String buildPushBody(ProcedureRequest procedure, final JsonBuilder builder) throws ProcessingException {
        builder.put("/json/refUpdates[0]/name", procedure.getParameter("BranchRefName"), ValueType.STRING);
        builder.put("/json/refUpdates[0]/oldObjectId", procedure.getParameter("OldObjectId"), ValueType.STRING);
        builder.put("/json/commits[0]/comment", procedure.getParameter("CommitComment"), ValueType.STRING);
        return builder.toString();
    }

	/**
	 * Copies the push id, date and url, together with ref update and commit details, from fixed
	 * response paths into named outputs, unquoting each value read.
	 */
	private static void storeResponseFields(final JsonReader reader, final ProcedureRequest procedure) throws ProcessingException {
		reader.seek("/json/refUpdates/[1]/newObjectId");
		final String newObjectId = reader.readValue();
		procedure.setOutput("NewObjectId", StringUtil.unquote(newObjectId, true));
		
		reader.seek("/json/refUpdates/[1]/repositoryId");
		String repositoryId = reader.readValue();
		procedure.setOutput("RepositoryId", StringUtil.unquote(repositoryId, true));
		
		reader.seek("/json/refUpdates/[1]/name");
		String repositoryName = reader.readValue();
		procedure.setOutput("RepositoryName", StringUtil.unquote(repositoryName, true));
		
		reader.seek("/json/commits/[1]/commitId");
		String commitId = reader.readValue();
		procedure.setOutput("CommitId", StringUtil.unquote(commitId, true));
		
		reader.seek("/json/commits/[1]/treeId");
		String commitTreeId = reader.readValue();
		procedure.setOutput("CommitTreeId", StringUtil.unquote(commitTreeId, true));
		
		reader.seek("/json/commits/[1]/author/name");
		String authorName = reader.readValue();
		procedure.setOutput("AuthorName", StringUtil.unquote(authorName, true));
		
		reader.seek("/json/commits/[1]/author/email");
		String authorEmail = reader.readValue();
		procedure.setOutput("AuthorEmail", StringUtil.unquote(authorEmail, true));
		
		reader.seek("/json/commits/[1]/author/date");
		String authorDate = reader.readValue();
		procedure.setOutput("AuthoredDate", StringUtil.unquote(authorDate, true));
		
		reader.seek("/json/commits/[1]/committer/name");
		String committerName = reader.readValue();
		procedure.setOutput("CommitterName", StringUtil.unquote(committerName, true));
		
		reader.seek("/json/commits/[1]/committer/email");
		String committerEmail = reader.readValue();
		procedure.setOutput("CommitterEmail", StringUtil.unquote(committerEmail, true));
		
		reader.seek("/json/commits/[1]/committer/date");
		String committerDate = reader.readValue();
		procedure.setOutput("CommittedDate", StringUtil.unquote(committerDate, true));
		
		reader.seek("/json/commits/[1]/url");
		String commitUrl = reader.readValue();
		procedure.setOutput("CommitUrl", StringUtil.unquote(commitUrl, true));
		
		reader.seek("/json/pushId");
		String pushId = reader.readValue();
		procedure.setOutput("PushId", StringUtil.unquote(pushId, true));
		
		reader.seek("/json/date");
		String pushDate = reader.readValue();
		procedure.setOutput("PushDate", StringUtil.unquote(pushDate, true));
		
		reader.seek("/json/url");
		String pushUrl = reader.readValue();
		procedure.setOutput("PushUrl", StringUtil.unquote(pushUrl, true));
		
	}

}
