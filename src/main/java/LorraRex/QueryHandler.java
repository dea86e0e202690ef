package LorraRex;

import java.util.ArrayList;

/**
 * Runs a statement on a built-in REST table. A table of work items (other:viewType) gives its
 * listed columns, each read at its path in the item (fields/Custom.Risk: fields_Custom.Risk),
 * else by name. A SELECT on a view of a saved query or a backlog reads the work items of the ids
 * template (rows at other:subrelativexPath); without ids, it first reads the view's own list
 * (rows at other:relativexPath) for them, then the items 200 at a time.
 */
public class QueryHandler extends BaseProcedure implements ProcedureInterface {
  public String getName() {
    return "Query";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    initialize(request);
    try {
      execute();
    } finally {
      releaseResources();
    }
  }

  @Override
  public void execute() throws ProcessingException {
    String viewType = tableMeta == null ? null : tableMeta.getAttribute("other:viewType");
    if (command.getOperation() != OperationType.SELECT || viewType == null || viewType.equals("internal")) {
      super.execute();
      return;
    }
    initQuery();
    query.setOperation(OperationType.SELECT);
    String address = query.fetchResponse();
    if (address == null) {
      throw ErrorFactory.create(new ErrorDetail(ErrorType.SQL, 393218, query.getLastErrorMessage()));
    }
    if (query.uri.contains("{ids}")) {
      readItems(address);
      return;
    }
    ArrayList<String> ids = new ArrayList<String>();
    for (ResultRow row : read(address, tableMeta.getAttribute("other:relativexPath"))) {
      ids.add(StringUtil.defaultIfEmpty(row.getValue("id"), row.getValue("target_id")));
    }
    for (int i = 0; i < ids.size(); i += 200) {
      query.getFilters().put("ids", new Filter("ids", String.join(",", ids.subList(i, Math.min(i + 200, ids.size()))), ComparisonOperator.EQUAL, null));
      readItems(query.fetchResponse());
    }
  }

  private void readItems(String address) throws ProcessingException {
    for (ResultRow row : read(address, tableMeta.getAttribute("other:subrelativexPath"))) {
      processRow(row);
    }
  }

  private ResultRow[] read(String address, String path) throws ProcessingException {
    httpRequest.setUrl(baseAddress() + address);
    httpRequest.setResultPath(path);
    return executeRequest(responseParser, settings, httpRequest);
  }

  @Override
  public void processRow(ResultRow row) throws ProcessingException {
    if (tableMeta != null && tableMeta.getAttribute("other:viewType") != null) {
      ResultRow item = row;
      row = RowFactory.newRow();
      for (ColumnMeta c : columns.getColumns()) {
        String path = c.getAttribute("other:path");
        String value = path == null ? null : item.getValue(path.replace('/', '_'));
        row.setValue(c.getName(), value != null ? value : item.getValue(c.getName()));
      }
    }
    super.processRow(row);
  }
}
