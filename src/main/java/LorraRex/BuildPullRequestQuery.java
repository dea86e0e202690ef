package LorraRex;

import java.util.HashMap;
import java.util.Vector;

/**
 * Runs one of two Azure DevOps GET procedures chosen by the "procedure" parameter and turns each
 * returned record into a row.
 */
public class BuildPullRequestQuery extends BaseProcedure implements ProcedureInterface, ExecutableInterface {

  private HashMap columnIndexes = null;

  @Override
  public String getName() {
    return "";
  }

  @Override
  public void handleRow(ProcedureRequest request) throws ProcessingException {

    initialize(request);

    // Build the request URL for the requested procedure
    String organization = this.settings.getValue("Organization");
    String procedureName = request.getParameter("procedure");
    String url = null;
    // Reset on every call, so a value left by an earlier GetDescriptor call does not carry over.
    // GetDescriptor overrides it with "/json".
    resultPath = "/json/value";
    // The column indexes of an earlier procedure are dropped too.
    columnIndexes = null;

    // Procedure names are matched case-insensitively. Any other name leaves url null and still
    // goes through the request steps below.
    if (StringUtil.equalsIgnoreCase(procedureName, "GetPullRequestCommits")) {
      String projectId = request.getParameter("ProjectId");
      String repositoryId = request.getParameter("RepositoryId");
      String pullRequestId = request.getParameter("PullRequestId");

      // An empty "url" setting falls back to the public host. Commits and descriptors use
      // different default hosts.
      String baseUrl = StringUtil.isNullOrEmpty(settings.getValue("url")) ? "https://dev.azure.com" : settings.getValue("url");
      // Placeholders are filled in array order: {0} organization, {1} ProjectId, {2} RepositoryId,
      // {3} PullRequestId.
      url = StringUtil.format(baseUrl + "/{0}/{1}/_apis/git/repositories/{2}/pullRequests/{3}/commits?api-version=" + getApiVersion(), new String[]{organization, projectId, repositoryId, pullRequestId});
    } else if (StringUtil.equalsIgnoreCase(procedureName, "GetDescriptor")) {
      String storageKey = request.getParameter("storageKey");
      resultPath = "/json";
      String baseUrl = StringUtil.isNullOrEmpty(settings.getValue("url")) ? "https://vssps.dev.azure.com" : settings.getValue("url");
      // The descriptor endpoint takes "-preview.1" in place of any other suffix, so a version of
      // "7.1" is sent as "7.1-preview.1", and "7.2" as "7.2-preview.1".
      url = StringUtil.format(baseUrl + "/{0}/_apis/graph/descriptors/{1}?api-version=" + StringUtil.split(getApiVersion(), "-")[0] + "-preview.1", new String[]{organization, storageKey});
    }

    httpRequest.setUrl(url);
    httpRequest.setMethod("get");
    httpRequest.setResultPath(resultPath);
    sendRequest(connection, settings, this, httpRequest);
  }

  @Override
  public void processRow(ResultRow row) throws ProcessingException {
    throwIfNotFound(row);

    // Parse column list
    ColumnMeta[] columns = ProcedureParser.parse(this.request, this.request.getParameter("procedure"));

    // Generate the list of ordered column indexes
    if (this.columnIndexes == null) {
      // Built once per call and reused for each of its records, which share one column list.
      this.columnIndexes = new HashMap();
      int index = 0;
      for (ColumnMeta column : columns) {
        // Only type 3 columns are counted, so the index skips the others. If the first type 3
        // column is third overall, it still gets index 0.
        if (column.getType() == 3) {
          this.columnIndexes.put(column.getName(), index);
          index++;
        }
      }
    }

    // Collect the values in column order
    Vector values = new Vector();
    ResultRow result = request.getRow();
    result.removeValue("*");
    for (ColumnMeta column : columns) {
      // Uses the same filter and order as the index map, so each list position matches the index
      // stored for that column name.
      if (column.getType() == 3) {
        values.add(row.getValue(column.getAttribute("other:internalname")));
      }
    }

    // Pass results into the context
    result.setDirty(true);
    result.setMap(this.columnIndexes);
    result.setList(values);

    // Finish processing
    request.pushRow();
  }

  public void throwIfNotFound(ResultRow row) throws ProcessingException {
    // Only this typekey raises an error, compared case-insensitively. An empty or different
    // typekey returns without throwing.
    if (StringUtil.isNullOrEmpty(row.getValue("typekey")) || !StringUtil.equalsIgnoreCase(row.getValue("typekey"), "SubjectDescriptorNotFoundException")) {
      return;
    }

    throw ErrorFactory.create(new ErrorDetail(ErrorType.SQL, 393220, row.getValue("message")));
  }
}
