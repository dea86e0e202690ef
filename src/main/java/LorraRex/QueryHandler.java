package LorraRex;

import java.util.ArrayList;

/**
 * Runs a statement on a built-in REST table. A table of work items (other:viewType) gives its
 * listed columns, each read at its path in the item (fields/Custom.Risk: fields_Custom.Risk),
 * else by name. A SELECT on a view of a saved query or a backlog reads the work items of the ids
 * template (rows at other:subrelativexPath); without ids, it first reads the view's own list
 * (rows at other:relativexPath) for them, then the items 200 at a time. The trees of
 * classification nodes are read by JsonTreeHandler, a level deep from the root or from the nodes
 * that ParentId names. The JSON document a source
 * writes to output gives a SELECT its rows, and a change its body.
 */
public class QueryHandler extends BaseProcedure implements ProcedureInterface {
  public String getName() {
    return "Query";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    initialize(request);
    try {
      execute();
      // An empty output means no source wrote a document, so there are no rows and no change body
      // to read.
      if (output.getBuffer().length() > 0) {
        readOutput();
      }
    } finally {
      // Runs even when execute or readOutput throws.
      releaseResources();
    }
  }

  @Override
  public void execute() throws ProcessingException {
    String viewType = tableMeta == null ? null : tableMeta.getAttribute("other:viewType");
    boolean tree = StringUtil.startsWith(tableName, "ClassificationNodes", true);
    // Only a SELECT on a ClassificationNodes tree, or on a view whose viewType is set and is not
    // internal, takes the paths below. Every other statement runs as the base procedure does.
    if (command.getOperation() != OperationType.SELECT || (!tree && (viewType == null || viewType.equals("internal")))) {
      super.execute();
      return;
    }
    initQuery();
    String address = fetchAddress();
    if (tree) {
      // $depth=1 gives the children of the root, or of the nodes whose ids ParentId is given
      // (= or IN); the rows of these views are those children.
      String parents = parentIds();
      if (parents != null) {
        // Example: ".../classificationnodes/Areas" with ParentId IN (3, 7) becomes
        // ".../classificationnodes?ids=" followed by "3,7" URL-encoded, so the ids go on the node
        // list, not on the Areas path.
        address = address.replaceFirst("/(Areas|Iterations)(?=\\?|$)", "") + (address.contains("?") ? "&" : "?") + "ids=" + StringUtil.urlEncode(parents);
      }
      // The depth is joined with & when the address already has a query string, else with ?.
      httpRequest.setUrl(baseAddress() + address + (address.contains("?") ? "&" : "?") + "$depth=1");
      new JsonTreeHandler(request).parse(send(httpRequest, new HttpConnection(httpRequest)));
      return;
    }
    // A template that holds {ids} already names its items, so the view's own list is not read
    // first.
    if (query.uri.contains("{ids}")) {
      readItems(address);
      return;
    }
    ArrayList<String> ids = new ArrayList<String>();
    for (ResultRow row : read(address, tableMeta.getAttribute("other:relativexPath"))) {
      // A row with no id falls back to its target_id.
      ids.add(StringUtil.defaultIfEmpty(row.getValue("id"), row.getValue("target_id")));
    }
    // Example: 450 ids give three reads of 200, 200 and 50. Each batch replaces the ids filter
    // before fetchResponse builds the address.
    for (int i = 0; i < ids.size(); i += 200) {
      query.getFilters().put("ids", new Filter("ids", String.join(",", ids.subList(i, Math.min(i + 200, ids.size()))), ComparisonOperator.EQUAL, null));
      readItems(query.fetchResponse());
    }
  }

  /** The ParentId values the WHERE condition gives with = or IN, joined by commas; null when it gives none. */
  private String parentIds() throws ProcessingException {
    SqlExpression where = command.getStatement().getWhereClause();
    Comparison in = QueryEngine.listed(where, "ParentId");
    if (in == null) {
      // Without an IN term, the single = value is used, or null when there is none.
      return ProcedureParser.findValue(where, "ParentId");
    }
    ArrayList<String> ids = new ArrayList<String>();
    for (SqlExpression id : ((ExpressionList) in.getRight()).getItems()) {
      // Each listed item is evaluated without a row.
      ids.add(String.valueOf(QueryEngine.evaluate(id, null)));
    }
    return String.join(",", ids);
  }

  private void readItems(String address) throws ProcessingException {
    for (ResultRow row : read(address, tableMeta.getAttribute("other:subrelativexPath"))) {
      processRow(row);
    }
  }

  private ResultRow[] read(String address, String path) throws ProcessingException {
    // Sets the shared httpRequest's address and result path, so each call replaces what the
    // previous call set.
    httpRequest.setUrl(baseAddress() + address);
    httpRequest.setResultPath(path);
    return executeRequest(responseParser, settings, httpRequest);
  }

  /**
   * Reads the document a JSON source wrote: a SELECT's rows at the result path (kept with addRow,
   * then given to emitRow), or the body of a change, with the statement's values over it.
   */
  private void readOutput() throws ProcessingException {
    if (command.getOperation() == OperationType.SELECT) {
      // A result path the source set wins over the table's relativexPath.
      for (ResultRow row : responseParser.parseRows(output.toString(), StringUtil.defaultIfEmpty(resultPath, tableMeta.getAttribute("other:relativexPath")))) {
        addRow(row);
      }
      // Every row is collected with addRow before any row is emitted.
      for (ResultRow row : rows) {
        emitRow(row);
      }
      return;
    }
    // The method already set is used first, then the table's requestType, then PATCH.
    method = StringUtil.defaultIfEmpty(method, StringUtil.defaultIfEmpty(tableMeta.getAttribute("other:requestType"), "PATCH"));
    httpRequest.setUrl(url);
    httpRequest.setBody(appendAllFields(new JsonBuilder(output.toString())));
    // With no singlerelativexPath, the reply is read at /json.
    httpRequest.setResultPath(StringUtil.defaultIfEmpty(tableMeta.getAttribute("other:singlerelativexPath"), "/json"));
    for (ResultRow row : executeRequest(responseParser, settings, httpRequest)) {
      processRow(row);
    }
  }

  @Override
  public void processRow(ResultRow row) throws ProcessingException {
    // On a SELECT over a view, each row is rebuilt so that it holds only the listed columns.
    if (tableMeta != null && tableMeta.getAttribute("other:viewType") != null && command.getOperation() == OperationType.SELECT) {
      ResultRow item = row;
      row = RowFactory.newRow();
      for (ColumnMeta c : columns.getColumns()) {
        String path = c.getAttribute("other:path");
        // Example: path fields/Custom.Risk is read as fields_Custom.Risk. When that gives null,
        // the value under the column name is used.
        String value = path == null ? null : item.getValue(path.replace('/', '_'));
        row.setValue(c.getName(), value != null ? value : item.getValue(c.getName()));
      }
    }
    super.processRow(row);
  }
}
