package LorraRex;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

/**
 * Runs a statement on a REST table. initialize takes the connection and the statement from the
 * request (its objects "connection" and "command"), lets the connector set up the request
 * settings (address, authentication) and loads the table's metadata, to which the statement's
 * other columns are added as plain columns named in lower case; execute then sends the
 * requests and pushes each row of the answers to the request.
 * <p>A SELECT reads page after page: with a continuation token when the table supports one, with
 * $top and $skip when it supports offsets; with other:subrelativexPath its rows are the elements
 * of that array in each item. INSERT posts the body of buildRequestBody, UPDATE
 * patches it (or uses the table's other:requestType), DELETE deletes; their addresses come from
 * the table's other:insert, other:update and other:delete templates filled from the WHERE keys.</p>
 * <p>An answer with an error status is an error with the message and code read at
 * errorMessagePaths and errorCodePaths; 401 and 403 are not worth trying again.</p>
 */
public abstract class RestOperation {
  protected ConnectorConfigurator connector;
  protected QueryBuilder query;
  protected ResponseParser responseParser = new ResponseParser();
  protected String[] errorMessagePaths = {"/json/message"};
  protected String[] errorCodePaths = {"/json/errorCode"};
  protected ConnectionInfo connection;
  protected ResultRow settings;
  protected ProcedureRequest request;
  protected QueryRequest command;
  protected TableInfo tableMeta;
  protected String tableName;
  /** The table a JSON source serves, as its handler was chosen for it. */
  protected String queryType;
  protected String name;
  /** The JSON document a JSON source writes, whose rows its handler reads. */
  protected StringWriter output = new StringWriter();
  protected List<ResultRow> rows = new ArrayList<ResultRow>();
  /** The table or view a metadata request is about (its input TableName). */
  protected String viewName;
  protected String uri;
  protected Session session;
  protected ColumnMetaMap columns = new ColumnMetaMap();
  protected String url;
  protected String resultPath;
  protected String method;
  protected HttpRequest httpRequest;
  protected Object requestOptions;
  protected HttpExecutor executor = new HttpExecutor();
  /**
   * -1 means no row limit; only initQuery sets another value.
   */
  private int maxRows = -1;

  public void createComponents() throws ProcessingException {
  }

  public void initialize(ProcedureRequest request) throws ProcessingException {
    this.request = request;
    createComponents();
    connection = (ConnectionInfo) request.getObject("connection");
    command = (QueryRequest) request.getObject("command");
    tableName = request.getParameter("table");
    // queryType and name start as the table name.
    queryType = tableName;
    name = tableName;
    viewName = request.getParameter("TableName");
    session = connection.getTempTableStore();
    settings = RowFactory.newRow();
    // Without a connector the settings row stays empty.
    if (connector != null) {
      connector.configure(request, connection, settings);
    }
    httpRequest = new HttpRequest(connection, null);
    // supportsOperation is false here, so this class on its own never loads metadata or adds
    // columns.
    if (command != null && command.getStatement() != null && tableName != null && supportsOperation(command.getOperation())) {
      loadMetadata();
      for (ColumnReference c : command.getStatement().getColumns()) {
        // Columns the metadata has, * and computed columns are not added.
        if (columns.get(c.getColumnName()) == null && !c.getColumnName().equals("*") && !(c instanceof ComputedColumn)) {
          // The internal name is the lower-case column name, so Title gives title.
          columns.add(new ColumnMeta.Builder().setName(c.getColumnName()).setTable(tableName)
              .setProperty("other:internalname", c.getColumnName().toLowerCase()).build());
        }
      }
    }
  }

  public void loadMetadata() throws ProcessingException {
  }

  public boolean supportsOperation(OperationType operation) {
    return false;
  }

  protected void releaseResources() {
  }

  /**
   * Pushes the statement's WHERE condition into the query. When all of it was pushed and the
   * SELECT has no ORDER BY, its offset and row limit (LIMIT, else MaxRows) are pushed too; the
   * limit is the page size when it is smaller.
   */
  public void initQuery() throws ProcessingException {
    SqlStatement statement = command.getStatement();
    boolean all = query.pushConditions(statement.getWhereClause());
    // Offset and limit are pushed only when the server does all the filtering and no ORDER BY is
    // given, because otherwise the server would cut rows before they are filtered or sorted here.
    if (statement instanceof SelectQuery && all && ((SelectQuery) statement).getOrderBy().isEmpty()) {
      SelectQuery select = (SelectQuery) statement;
      // LIMIT wins over MaxRows; neither gives -1, no limit.
      maxRows = select.getLimit() >= 0 ? select.getLimit() : StringUtil.toInt(connection.getProperty("MaxRows"), -1);
      if (maxRows >= 0) {
        // With maxRows 250 and a page size of 100 the limit stays 100; maxRows 20 makes it 20.
        query.setLimit(Math.min(maxRows, query.limit));
      }
      query.setOffset(String.valueOf(select.getOffset()));
    }
  }

  /** The body of an INSERT or UPDATE. */
  protected String buildRequestBody() throws ProcessingException {
    return "{}";
  }

  /** The address of a change with the parameters every request needs; the address as it is here. */
  protected String withVersion(String address) throws ProcessingException {
    return address;
  }

  /** Where the table's addresses start: the URL setting, or the table's base URL, then the organization. */
  protected String baseAddress() throws ProcessingException {
    String base = settings.getValue("url");
    // The URL setting gets a slash added, the base URL is used as it is and so must end with one.
    // Each + of the encoded organization becomes %20.
    return (StringUtil.isNullOrEmpty(base) ? tableMeta.getAttribute("other:baseUrl") : base + "/")
        + StringUtil.urlEncode(settings.getValue("Organization")).replace("+", "%20") + "/";
  }

  /** Runs the statement. */
  public void execute() throws ProcessingException {
    OperationType op = command.getOperation();
    initQuery();
    // GETDELETED sends to url and resultPath as they are already set, without the base address.
    if (op == OperationType.GETDELETED) {
      httpRequest.setUrl(url);
      httpRequest.setResultPath(resultPath);
      for (ResultRow row : executeRequest(responseParser, settings, httpRequest)) {
        processRow(row);
      }
      return;
    }
    // Only an INSERT can take its address from its values; that address is used as it is and never
    // goes through withVersion.
    String byValues = op == OperationType.INSERT ? insertAddress() : null;
    url = byValues != null ? byValues : baseAddress() + fetchAddress();
    if (op == OperationType.SELECT) {
      selectRows();
      return;
    }
    String body = null;
    // Any operation other than SELECT, INSERT, UPDATE and GETDELETED is sent as a DELETE without a
    // body.
    method = "DELETE";
    if (op == OperationType.INSERT) {
      method = "POST";
      body = buildRequestBody();
    } else if (op == OperationType.UPDATE) {
      method = StringUtil.defaultIfEmpty(tableMeta.getAttribute("other:requestType"), "PATCH");
      body = buildRequestBody();
    }
    url = byValues != null ? byValues : withVersion(url);
    httpRequest.setUrl(url);
    httpRequest.setBody(body);
    // The answer to a change is read at other:singlerelativexPath, else at /json.
    httpRequest.setResultPath(StringUtil.defaultIfEmpty(tableMeta.getAttribute("other:singlerelativexPath"), "/json"));
    for (ResultRow row : executeRequest(responseParser, settings, httpRequest)) {
      processRow(row);
    }
  }

  /** The address of an INSERT that its values give, with its parameters; null when they give none. */
  protected String insertAddress() throws ProcessingException {
    return null;
  }

  /** The address of the statement, relative to the organization; the error that kept it from being built. */
  protected String fetchAddress() throws ProcessingException {
    query.setOperation(command.getOperation());
    String address = query.fetchResponse();
    if (address == null) {
      // A null address means the query could not be built; its last message becomes the error.
      throw ErrorFactory.create(new ErrorDetail(ErrorType.SQL, 393218, query.getLastErrorMessage()));
    }
    return address;
  }

  private void selectRows() throws ProcessingException {
    boolean single = query.isSingleItem();
    resultPath = single ? StringUtil.defaultIfEmpty(tableMeta.getAttribute("other:singlerelativexPath"), "/json")
        : tableMeta.getAttribute("other:relativexPath");
    String sub = tableMeta.getAttribute(single ? "other:singlesubrelativexPath" : "other:subrelativexPath");
    // A sub path is used only below the result path: with /json/value, /json/value/items is used
    // and /json/other is not.
    sub = sub != null && sub.startsWith(resultPath + "/") ? sub : null;
    boolean token = StringUtil.toBoolean(tableMeta.getAttribute("other:supportsToken"), false);
    boolean offset = StringUtil.toBoolean(tableMeta.getAttribute("other:supportsOffset"), false);
    // Offset paging counts from the pushed offset, 0 when there is none.
    int skip = StringUtil.toInt(query.offset, 0);
    int total = 0;
    String next = url;
    while (next != null) {
      httpRequest.setUrl(next);
      httpRequest.setResultPath(resultPath);
      HttpConnection c = new HttpConnection(httpRequest);
      // The connection is kept so the answer's headers can be read after the rows.
      ResultRow[] rows = executeRequest(responseParser, settings, httpRequest, c);
      for (ResultRow item : rows) {
        // With a sub path, the rows are the elements of that array in each item.
        for (ResultRow row : sub == null ? new ResultRow[]{item}
            : responseParser.parseRows(item.getValue(sub.substring(resultPath.length()).replaceAll("^/+", "").replace('/', '_')), "/json")) {
          // The cap counts rows across all pages and is checked before each one, so exactly
          // maxRows rows are pushed.
          if (maxRows >= 0 && total >= maxRows) {
            return;
          }
          processRow(row);
          total++;
        }
      }
      String continuation = (String) c.getResponseHeaders().get("x-ms-continuationtoken");
      next = null;
      // A single item or an empty page ends the paging.
      if (single || rows.length == 0) {
        break;
      }
      // A continuation token wins over offsets. It is added to the first address, so ...?a=1
      // becomes ...?a=1&continuationToken=....
      if (token && !StringUtil.isNullOrEmpty(continuation)) {
        next = url + (url.contains("?") ? "&" : "?") + "continuationToken=" + StringUtil.urlEncode(continuation);
      } else if (offset && rows.length >= query.limit) {
        skip += rows.length;
        next = url.replaceAll("([?&]\\$?skip)=\\d*", "$1=" + skip);
      }
    }
  }

  /** Sets the address, authorization and method of a request. */
  public void prepareRequest(HttpRequest request) throws ProcessingException {
    // An address the request already has is kept.
    if (request.url == null) {
      request.setUrl(url);
    }
    String user = settings.getValue("user");
    String password = settings.getValue("password");
    // Basic authorization is sent when either part is set; a missing part is empty, so user u with
    // no password encodes "u:".
    if (!StringUtil.isNullOrEmpty(user) || !StringUtil.isNullOrEmpty(password)) {
      request.setAuthorization("Basic " + Base64.getEncoder().encodeToString(
          StringUtil.toBytes(StringUtil.defaultIfEmpty(user, "") + ":" + StringUtil.defaultIfEmpty(password, ""))));
    }
    // Token authorization is added after the Basic header is set.
    addAuthorizationHeader(request);
    if (method != null) {
      request.setMethod(method);
    }
  }

  /** Adds the authorization of a token, when the operation has one. */
  public void addAuthorizationHeader(HttpRequest request) throws ProcessingException {
  }

  /** Sends the request and gives the rows of its answer at the request's result path. */
  public ResultRow[] executeRequest(ResponseParser parser, ResultRow settings, HttpRequest request) throws ProcessingException {
    return executeRequest(parser, settings, request, new HttpConnection(request));
  }

  private ResultRow[] executeRequest(ResponseParser parser, ResultRow settings, HttpRequest request, HttpConnection c) throws ProcessingException {
    return parser.parseRows(send(request, c), request.resultPath);
  }

  /** Sends the request and gives the text of its answer; an error status is an error. */
  protected String send(HttpRequest request, HttpConnection c) throws ProcessingException {
    prepareRequest(request);
    if (request.body != null) {
      c.setBody(request.body);
    }
    String body;
    try {
      body = executor.execute(c, request.method);
    } finally {
      // The connection is closed even when the call throws; the status is read after closing.
      c.close();
    }
    // Any status from 400 up is an error.
    if (c.getStatus() >= 400) {
      throw HttpExecutor.error(c, body, errorMessagePaths, errorCodePaths);
    }
    return body;
  }

  /**
   * Sends the request and hands each row of its answer at the request's result path to the
   * callback, with the elements of arrays flattened by their index from 0 (children_0_id).
   */
  public void sendRequest(Object context, ResultRow settings, ExecutableInterface callback, HttpRequest request) throws ProcessingException {
    JsonReader reader = new JsonReader();
    // Array elements are flattened by index from 0, so an element of children gives keys such as
    // children_0_id.
    reader.setArrays(true);
    reader.load(send(request, new HttpConnection(request)));
    for (ResultRow row : reader.readRows(request.resultPath)) {
      callback.processRow(row);
    }
  }

  /** Hands on a row of an answer; by default it is pushed to the request as it is. */
  public void processRow(ResultRow row) throws ProcessingException {
    emitRow(row);
  }

  /** Sends the body with the method to the address, for the request, and gives no rows. */
  public void sendRequest(ProcedureRequest request, String body, String method, String url, Object options, boolean flag1, boolean flag2) throws ProcessingException {
    // The method is set after initialize so that prepareRequest sends with it; the answer's rows
    // are dropped.
    initialize(request);
    this.method = method;
    httpRequest.setUrl(url);
    httpRequest.setBody(body);
    send(httpRequest, new HttpConnection(httpRequest));
  }

  /** The text of the GET answer at url. */
  public String requestJson() throws ProcessingException {
    httpRequest.setUrl(url);
    return send(httpRequest, new HttpConnection(httpRequest));
  }

  /** Keeps a row of a JSON source's document. */
  public void addRow(ResultRow row) throws ProcessingException {
    rows.add(row);
  }

  public void executeOperation(Operation op) throws ProcessingException {
    runOperation(op);
  }

  /** Runs a script operation in the request's script run. */
  public void runOperation(Operation op) throws ProcessingException {
    op.execute(request.getContext(), true);
  }

  public void emitRow(ResultRow row) throws ProcessingException {
    writeRow(row, name);
  }

  /** Pushes a row to the request. */
  public void writeRow(ResultRow row, String name) throws ProcessingException {
    ResultRow out = request.getRow();
    for (String key : row.getKeys()) {
      // Each key is written with all of its values.
      out.setValues(key, new Vector<String>(Arrays.asList(row.getValues(key))));
    }
    // The row is pushed only after all of its keys are set.
    request.pushRow();
  }
}
