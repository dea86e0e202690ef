/*
 * Builds the list of views for a catalog and schema. handleRow reads the connection and names,
 * initialize resets the per-request settings and the view list, and createViews fills the list
 * before it is written out. Views come from local definition files and, for a detailed request on
 * the Project schema kind, from three remote listings fetched in order: teams, saved queries, then
 * each team's backlogs. fetchFeed sends each request and passes this object along. processRow
 * reads the teamScope and backlogScope flags, which the running add method sets, to decide how
 * each response row becomes a view.
 */
package LorraRex;

import java.util.ArrayList;

/**
 * Adds the Queries/Backlogs created at the AzureDevOps UI in VIEW mode.
 */
public class WorkItemViewsProvider extends BaseProcedure implements ProcedureInterface,
    ExecutableInterface {
  /**
   * Default service root; createViews replaces it with the settings url plus a slash when that
   * setting is non-empty.
   */
  private String baseUrl = "https://dev.azure.com/";

  private String accountName;

  /**
   * Shared between the add methods and processRow; each add method sets both flags before it
   * fetches.
   */
  private boolean teamScope = false;

  private boolean backlogScope = false;

  /**
   * Name and id of the team whose backlogs are being fetched, used to name and locate each backlog
   * view.
   */
  private String backlogName;

  private String backlogId;

  private String projectName;

  private ArrayList<TableInfo> views;

  /**
   * Team rows collected during the teams fetch and walked by addBacklogQueries, so that fetch must
   * come first.
   */
  private ArrayList<ResultRow> teams = new ArrayList<ResultRow>();

  /* ProcedureRequest attributes */
  // CatalogName of the catalog where the view will be created
  String catalogName;

  // SchemaName by which this procedure is running.
  String schemaName;

  /**
   * createViews method creates the list of views for the schema
   * 
   * @throws ProcessingException
   */
  public void createViews() throws ProcessingException {
    try {

      // The schema kind selects which definition files load: files matching <kind>_%.rsd here and
      // <kind>_%_internal.rsd at the end.
      String userViewsSchema =
          RepositoryCatalog.resolveSchemaKind(this.schemaName,
              connection.getProperty("UserViewsSchemaName"));

      for (TableInfo.Builder view : MetadataHelper.findTableBuilders(
          this.catalogName, this.schemaName, userViewsSchema + "_%.rsd", this.connection)) {
        view.setProperty("IsStandardTable", "true");
        this.views.add(view.build());
      }

      if (!StringUtil.isNullOrEmpty(this.settings.getValue("url"))) {
        this.baseUrl = this.settings.getValue("url") + "/";
      }

      // Must run before any fetch, because the request URLs need accountName, the URL-encoded
      // project name and the /json/value result path.
      initProjectInfo();

      // Remote views are added only for detailed requests when the kind is Project, and the order
      // matters because backlog fetching walks the teams gathered first.
      if (ProcedureParser.isDetailed(this.request) && StringUtil.isEqual(userViewsSchema, "Project")) {
        addTeamsQuery();

        addQueriesQuery();

        addBacklogQueries();
      }

      addInternalViews(userViewsSchema);
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
  }

  public void initProjectInfo() throws ProcessingException {
    // accountName is whatever the query's getBaseUrl returns, and it is placed directly after
    // baseUrl in every request URL.
    this.accountName = ((AzureDevOpsQuery) this.query).getBaseUrl();
    this.projectName = ((AzureDevOpsQuery) this.query).getProjectName();

    if (!StringUtil.isNullOrEmpty(this.projectName)) {
      this.projectName = StringUtil.urlEncode(this.projectName);
    }
    this.resultPath = "/json/value";
  }

  @Override
  public void processRow(ResultRow row) throws ProcessingException {
    // The teamScope and backlogScope flags decide how each response row is read; backlog fetches
    // read every row as a backlog.
    if (this.teamScope && !StringUtil.isNullOrEmpty(row.getValue("url"))) {
      // During the teams fetch, rows with a non-empty url are kept for the backlog step.
      this.teams.add(row);
    } else if (this.backlogScope) {
      // For team Alpha, backlog row name Epics and id b1, project ProjA and team id t1, this gives
      // view Backlog_Alpha_Epics with relative URI ProjA/t1/_apis/work/backlogs/b1; the get method
      // packs three semicolon-separated URL templates, the last ending in /workItems.
      String viewname = "Backlog_" + this.backlogName + "_" + row.getValue("name");
      String viewrelativeUri =
          this.projectName + "/" + this.backlogId + "/_apis/work/backlogs/" + row.getValue("id");
      String getMethod =
          "{projectId}/_apis/wit/workitems?ids={ids};"
              + "{projectId}/_apis/wit/workitems/{id};" + this.projectName + "/"
              + this.backlogId + "/_apis/work/backlogs/" + row.getValue("id") + "/workItems";
      String viewtype = "backlog";

      addView(viewname, viewrelativeUri, viewtype, getMethod);
    } else {
      // Query responses are read as folders: children children_0, children_1 and so on are scanned
      // until the first missing id, and a child with children of its own has its grandchildren
      // scanned the same way, matching the $depth=2 requested.
      if (StringUtil.toBoolean(row.getValue("haschildren"), false)) {
        for (int i = 0; !StringUtil.isNullOrEmpty(row.getValue("children_" + i + "_id")); i++) {
          String prefix = "children_" + i;
          if (StringUtil.toBoolean(
              row.getValue(prefix + "_haschildren"), false)) {
            for (int j = 0; !StringUtil.isNullOrEmpty(row.getValue("children_" + i + "_children_" + j
                + "_id")); j++) {
              String childPrefix = prefix + "_children_" + j;
              // Only entries with a WIQL link become views, named Query_ followed by the entry
              // name.
              if (!StringUtil.isNullOrEmpty(row.getValue(childPrefix + "__links_wiql_href"))) {
                String viewname = "Query_" + row.getValue(childPrefix + "_name");
                String viewrelativeUri =
                    extractRelativePath(row.getValue(childPrefix + "__links_wiql_href"));
                String viewtype = "queries";
                String getMethod =
                    "{projectId}/_apis/wit/workitems?ids={ids};"
                        + "{projectId}/_apis/wit/workitems/{id};" + viewrelativeUri;

                addView(viewname, viewrelativeUri, viewtype, getMethod);
              }
            }
          } else if (!StringUtil.isNullOrEmpty(row.getValue(prefix + "__links_wiql_href"))) {
            String viewname = "Query_" + row.getValue(prefix + "_name");
            String viewrelativeUri =
                extractRelativePath(row.getValue(prefix + "__links_wiql_href"));
            String viewtype = "queries";
            String getMethod =
                "{projectId}/_apis/wit/workitems?ids={ids};"
                    + "{projectId}/_apis/wit/workitems/{id};" + viewrelativeUri;

            addView(viewname, viewrelativeUri, viewtype, getMethod);
          }
        }
      }
    }
  }

  private void addView(String name, String url, String type, String method) {
    TableInfo.Builder view = new TableInfo.Builder();
    // The name goes through normalizeName, and each view records its URL, type, get templates,
    // base URL and the three JSON paths used to read its results.
    view.setName(StringUtil.normalizeName(name));
    view.setCatalog(this.catalogName);
    view.setSchema(this.schemaName);
    view.setType("VIEW");
    view.setProperty("columnUrl", url);
    view.setProperty("other:viewType", type);
    view.setProperty("other:get", method);
    view.setProperty("other:baseUrl", this.baseUrl);
    view.setProperty("other:relativexPath", "/json/workItems");
    view.setProperty("other:subrelativexPath", "/json/value");
    view.setProperty("other:singlerelativexPath", "/json");

    this.views.add(view.build());
  }

  /**
   * This method creates a request object to retrieve the teams list from
   * AzureDevOps server
   * 
   * @throws ProcessingException
   */
  private void addTeamsQuery() throws ProcessingException {
    // The teams list lives under baseUrl, accountName, /_apis/projects/ and the project; nothing
    // is fetched without a project name.
    this.teamScope = true;
    this.backlogScope = false;

    this.url =
        this.baseUrl + this.accountName + "/_apis/projects/" + this.projectName
            + "/teams";

    if (!StringUtil.isNullOrEmpty(projectName)) {
      fetchFeed();
    }
  }

  /**
   * This method creates a request object to retrieve the queries list from
   * AzureDevOps server
   * 
   * @throws ProcessingException
   */
  private void addQueriesQuery() throws ProcessingException {
    this.teamScope = false;
    this.backlogScope = false;

    // Queries are listed to depth 2 with the version from getApiVersion, under baseUrl,
    // accountName and the project.
    this.url =
        this.baseUrl + this.accountName + "/" + this.projectName
            + "/_apis/wit/queries?api-version="
            + this.getApiVersion() + "&$depth=2";

    if (!StringUtil.isNullOrEmpty(projectName)) {
      fetchFeed();
    }
  }

  /**
   * This method creates a request object to retrieve each team's backlog from
   * AzureDevOps server
   * 
   * @throws ProcessingException
   */
  private void addBacklogQueries() throws ProcessingException {
    // The flags and team fields are set on every pass because processRow reads them while each
    // team's backlog response is handled; the list is empty unless the teams fetch ran and found
    // rows.
    for (ResultRow row : this.teams) {
      this.teamScope = false;
      this.backlogScope = true;
      this.backlogName = row.getValue("name");
      this.backlogId = row.getValue("id");
      this.url =
          this.baseUrl + this.accountName + "/" + this.projectName + "/" + this.backlogId
              + "/_apis/work/backlogs";

      fetchFeed();
    }
  }

  private void addInternalViews(String userViewsSchema) {
    for (TableInfo.Builder view : MetadataHelper.findTableBuilders(
        this.catalogName, this.schemaName, userViewsSchema + "_%" + "_internal.rsd", this.connection)) {
      view.setProperty("IsStandardTable", "true");
      this.views.add(view.build());
    }
  }

  /**
   * This method issues the request through the connector and handles
   * the response
   * 
   * @throws ProcessingException
   */
  private void fetchFeed() throws ProcessingException {

    // The request takes the url, result path and method current at call time, so callers set url
    // first.
    this.httpRequest.setUrl(this.url);
    this.httpRequest.setResultPath(this.resultPath);
    this.httpRequest.setMethod(this.method);

    try {

      this.sendRequest(this.session, this.settings, this, this.httpRequest);

    } catch (ProcessingException pe) {

      // Two messages, an invalid backlog iteration path and a missing team field, are swallowed so
      // that one such team does not stop the remaining fetches.
      String errMsg = StringUtil.describe(pe);

      // an invalid backlog or a missing team field is skipped
      if (StringUtil.contains(errMsg, "The backlog iteration path that you specified is no longer valid. ", true)
          || StringUtil
              .contains(errMsg, "You have not set your team field", true))
        return;

      // report error depending on error here
      boolean isRuntime =
          !StringUtil.contains(errMsg, "401 Unauthorized", true)
              && !StringUtil.contains(errMsg, "403 Forbidden", true);

      // Authorization failures, 401 or 403, are marked not retryable; every other failure is
      // marked retryable.
      throw ErrorFactory.wrapWithDetail(pe,
          new ErrorDetail(ErrorType.METADATA, "Cannot retrieve tables: "
              + errMsg)).setRetryable(isRuntime);
    }
  }

  private String extractRelativePath(String fullPath) {
    String[] pathParts;
    // The prefix is removed by splitting on baseUrl, account and slash, using the URL-encoded
    // account when the href contains it; with account org1, an href of baseUrl followed by
    // org1/ProjA/_apis/wit/wiql/q1 gives ProjA/_apis/wit/wiql/q1.
    if (StringUtil.contains(fullPath,
        StringUtil.urlEncode(this.accountName), false)) {
      pathParts =
          StringUtil.split(fullPath, this.baseUrl
              + StringUtil.urlEncode(this.accountName) + "/");
    } else {
      pathParts =
          StringUtil.split(fullPath, this.baseUrl + this.accountName + "/");
    }
    // The second piece is returned, so the href must contain that prefix.
    return pathParts[1];
  }

  /**
   * initialize method prepares the connection and defines the relativeUri paths
   * used in this Procedure
   * 
   * @throws ProcessingException
   */
  public void initialize(ProcedureRequest req)
      throws ProcessingException {
    super.initialize(req);

		// Settings specific to this procedure
    this.method = "get";
    // This root path is replaced by /json/value in initProjectInfo before any fetch.
    this.resultPath = "/";

    // A fresh list per request; createViews adds to it, so initialize must run before createViews.
    this.views = new ArrayList<TableInfo>();
  }

  @Override
  public void handleRow(ProcedureRequest request)
      throws ProcessingException {
    // initialize connection and other variables
    this.connection = (ConnectionInfo) request.getObject("connection");

    // The request's CatalogName and SchemaName take precedence, and empty values fall back to the
    // connection's catalog and schema.
    this.catalogName =
        StringUtil.defaultIfEmpty(
            request.getParameter("CatalogName"),
            this.connection.getCatalog());

    this.schemaName =
        StringUtil.defaultIfEmpty(
            request.getParameter("SchemaName"), this.connection.getSchema());

    this.request = request;

    // initialize runs after the request and names are stored, and createViews then fills the list
    // that is written out below.
    this.initialize(request);

    createViews();

    MetadataHelper.writeTables(this.views, request);
  }

  @Override
  public String getName() {
    return null;
  }

}
