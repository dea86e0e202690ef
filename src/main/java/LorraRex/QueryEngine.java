package LorraRex;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The engine that runs statements on a connection. A statement on a built-in table runs through
 * the handler of its operation in a script run, whose items become rows. Of a SELECT, the REST
 * request applies the conditions that AzureDevOpsQueryFilter finds it can; the engine then
 * applies the rest of the WHERE condition (numbers compare as numbers, text ignoring case),
 * ORDER BY, OFFSET, LIMIT or TOP (else MaxRows) and the select list.
 * <p>A table or procedure X with a script X.rsd in the Location folder runs that script, with the
 * WHERE condition's column = value terms (or EXEC's arguments) in its _input; each row it gives
 * takes the _input values it lacks. An INSERT into a table whose name ends in #TEMP keeps the row
 * in the connection's session. An UPDATE or DELETE whose WHERE condition does not give the
 * table's keys looks them up and changes each row by its keys; a change the table's
 * other:isInsertable, other:isUpdateable or other:isDeletable refuses is an error. The count of a
 * change is the number of requests the service accepted, and the rows it answered are its
 * generated keys.</p>
 */
public class QueryEngine {
  private final ConnectionInfo connection;

  public QueryEngine(ConnectionInfo connection) {
    this.connection = connection;
  }

  /** Reads one project of the organization; the error of that request when it fails. */
  public void testConnection() throws ProcessingException {
    run("TestConnection", null, null);
  }

  /** Runs the statement and gives its rows; the columns of a table are read once while it runs. */
  public SelectStatement execute(SqlStatement statement) throws ProcessingException {
    // Only the outermost call creates the per-thread column cache; nested executes (subqueries,
    // lookups, relations) share it, and it is removed when the outermost ends, even on error.
    boolean outer = MetadataHelper.statementColumns.get() == null;
    if (outer) {
      MetadataHelper.statementColumns.set(new HashMap<String, ColumnMetaMap>());
    }
    try {
      return executeStatement(statement);
    } finally {
      if (outer) {
        MetadataHelper.statementColumns.remove();
      }
    }
  }

  private SelectStatement executeStatement(SqlStatement statement) throws ProcessingException {
    // Works on a clone, so the rewrites below never reach the caller's statement.
    SqlStatement s = (SqlStatement) statement.clone();
    TableName name = s.getTable();
    // The #TEMP suffix matches ignoring case; the row stays in the session, is never sent to the
    // service, and counts as 1.
    if (s instanceof InsertCommand && StringUtil.endsWith(name.getName(), "#TEMP", true)) {
      ValueStore row = new ValueStore();
      for (ColumnReference c : s.getColumns()) {
        Object v = evaluate(((ParameterValue) c).getValue(), row);
        row.setValue(c.getColumnName(), v == null ? null : v.toString());
      }
      connection.getTempTableStore().getTempTable(name.getName()).add(row);
      return new ResultTable(new ColumnMeta[0], new ArrayList<ResultRow>(), 1);
    }
    Vector folder = new ConnectionPropertyProvider(connection).getValues("_defaultlocation");
    // Only the first Location folder is searched; with none set, no script runs.
    File script = folder == null ? null : new File((String) folder.get(0), name.getName() + ".rsd");
    // A script serves only SELECT and EXEC; other statements on that name go to the built-in
    // table.
    if (script != null && script.isFile() && (s instanceof SelectQuery || s.getOperation() == OperationType.EXECUTE)) {
      // An EXEC becomes SELECT * on the procedure's name, with its named bound arguments in
      // _input.
      SelectQuery select = s instanceof SelectQuery ? (SelectQuery) s : new SelectQuery(s.getOptions());
      BaseContext input = new BaseContext();
      if (select != s) {
        select.setTable(name);
        select.getColumns().add(new ColumnReference(null, "*"));
        for (ColumnReference c : s.getColumns()) {
          addInput(input, c.getColumnName(), ((ParameterValue) c).getValue());
        }
      }
      // The WHERE condition's column = value terms also go to _input; a null value is not set.
      for (Map.Entry<String, String> term : ProcedureParser.equalities(select.getWhereClause()).entrySet()) {
        if (term.getValue() != null) {
          input.setValue(term.getKey(), term.getValue());
        }
      }
      // The script gives all its rows; query then applies the whole WHERE condition, order, offset
      // and limit.
      SelectQuery copy = (SelectQuery) select.clone();
      copy.setLimit(-1);
      copy.setOffset(0);
      return query(select, runScript(script, copy, input), false, false, new ColumnMetaMap());
    }
    if (s.getOperation() == OperationType.EXECUTE) {
      ColumnMeta[] parameters = ProcedureParser.parse(null, name.getName());
      // A procedure with no parameters is reported as not found.
      if (parameters.length == 0) {
        throw ErrorFactory.create(new ErrorDetail(ErrorType.SQL, 393218, "The procedure " + name.getName() + " was not found."));
      }
      // The arguments go by name, or by position among the procedure's inputs; a stream is the
      // object stream:name.
      String operation = parameters[0].getAttribute("other:operationname");
      ArrayList<String> input = new ArrayList<String>(List.of("operationName", operation, "procedure", name.getName()));
      HashMap<String, Object> streams = new HashMap<String, Object>();
      int position = 0;
      for (ColumnReference c : s.getColumns()) {
        // An unnamed argument takes the next parameter of direction 1, skipping the others; e.g.
        // with (A not 1, B 1, C 1) two unnamed arguments go to B and C.
        while (c.getColumnName() == null && position < parameters.length && parameters[position].getDirection() != 1) {
          position++;
        }
        // An unnamed argument past the last parameter gets the empty name.
        String parameter = c.getColumnName() != null ? c.getColumnName() : position < parameters.length ? parameters[position++].getName() : "";
        SqlExpression value = ((ParameterValue) c).getValue();
        // A stream is handed over as an object, not as text, and is left out of the input pairs.
        if (value instanceof ParameterName && ((ParameterName) value).getValue() != null && ((ParameterName) value).getValue().getRawValue() instanceof InputStream) {
          streams.put("stream:" + parameter, ((ParameterName) value).getValue().getRawValue());
          continue;
        }
        Object v = evaluate(value, null);
        input.add(parameter);
        input.add(v == null ? null : v.toString());
      }
      // Logout (ignoring case) has its own handler; every other operation goes to the dispatcher.
      List<ResultRow> rows = run(StringUtil.equalsIgnoreCase(operation, "Logout") ? new AzureDevOpsLogout() : new ApiOperationDispatcher(),
          new QueryRequest(s, 0), streams, input.toArray(new String[0]));
      // The declared outputs come first, in their order; the answer may add more.
      LinkedHashMap<String, ColumnMeta> outputs = new LinkedHashMap<String, ColumnMeta>();
      for (ColumnMeta p : parameters) {
        if (p.getDirection() != 1) {
          // Keys are lower case so columnsOf does not add an answered output again under other
          // case.
          outputs.put(p.getName().toLowerCase(), new ColumnMeta(name.getName(), name.getName(), p.getName(), p.getName(), Types.VARCHAR, 2000));
        }
      }
      return new ResultTable(columnsOf(rows, name.getName(), outputs), rows, -1);
    }
    TableInfo table = MetadataHelper.getTableMeta(connection, name.getCatalog(), name.getSchema(), name.getName(), true, false);
    if (s instanceof SelectQuery) {
      return select((SelectQuery) s, table);
    }
    String allowed = table.getAttribute(s.getOperation() == OperationType.INSERT ? "other:isInsertable"
        : s.getOperation() == OperationType.UPDATE ? "other:isUpdateable" : "other:isDeletable");
    // GETDELETED is a read and is never refused; a missing attribute counts as allowed.
    if (s.getOperation() != OperationType.GETDELETED && !StringUtil.toBoolean(allowed, true)) {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "{0} is not supported by the table {1}.", new Object[]{s.getOperation(), table.getName()});
    }
    ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
    int count = 0;
    // One is counted per change that runs without error, and a lookup may give several changes or
    // none.
    for (SqlStatement change : plan(s, table)) {
      rows.addAll(run("Query", change, table));
      count++;
    }
    if (s.getOperation() == OperationType.GETDELETED) {
      // The recycle bin applied the ChangedDate term to the rows' deletedDate; the rest applies here.
      SqlExpression rest = without(s.getWhereClause(), RecycleBinTable.findDateComparison(s.getWhereClause(), "ChangedDate"));
      ArrayList<ResultRow> kept = new ArrayList<ResultRow>();
      for (ResultRow row : rows) {
        // A row is kept only when the remaining terms are true; null drops it.
        if (Boolean.TRUE.equals(evaluate(rest, row))) {
          kept.add(row);
        }
      }
      rows = kept;
    }
    return new ResultTable(columnsOf(rows, table.getName(), new LinkedHashMap<String, ColumnMeta>()), rows, count);
  }

  /** The AND chain without the term; null when nothing is left. */
  private static SqlExpression without(SqlExpression where, SqlExpression term) {
    // Matches by identity: only that exact term object is removed.
    if (where == term) {
      return null;
    }
    if (where instanceof BinaryCondition && ((BinaryCondition) where).getOperator() == LogicalOperator.And) {
      SqlExpression left = without(((BinaryCondition) where).getLeft(), term);
      SqlExpression right = without(((BinaryCondition) where).getRight(), term);
      // Dropping one side of an AND leaves the other; e.g. (a AND b) AND c without b gives a AND
      // c.
      return left == null ? right : right == null ? left : new BinaryCondition(left, LogicalOperator.And, right);
    }
    return where;
  }

  /**
   * The changes to send: the statement, or for an UPDATE or DELETE whose WHERE condition does not
   * give the table's keys, one by the keys and the address placeholders of each row that the
   * condition selects.
   */
  private List<SqlStatement> plan(SqlStatement s, TableInfo table) throws ProcessingException {
    // INSERTs and the other operations go as they are.
    if (!(s instanceof UpdateStatement) && s.getOperation() != OperationType.DELETE) {
      return List.of(s);
    }
    TableName name = s.getTable();
    SqlStatement qualified = (SqlStatement) s.clone();
    // The table's catalog and schema, empty when absent, replace the statement's, so the keys are
    // looked up on the same table.
    qualified.setTable(TableName.builder(StringUtil.defaultIfEmpty(table.getCatalog(), ""), StringUtil.defaultIfEmpty(table.getSchema(), ""), name.getName()).build());
    UpdateNode node = new UpdateNode(qualified);
    ArrayList<ColumnMeta> keys = new ArrayList<ColumnMeta>();
    try {
      // The visitor is given the key columns; keys keeps them for the lookup below.
      node.accept(new MetadataVisitor((c, schema, t) -> {
        for (ColumnMeta column : MetadataHelper.getColumns(connection, c, schema, t).getColumns()) {
          if (column.isKey()) {
            keys.add(column);
          }
        }
        return keys.toArray(new ColumnMeta[0]);
      }));
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
    // When the WHERE condition gives the keys, the statement goes as it is.
    if (!node.requiresLookup()) {
      return List.of(s);
    }
    // The lookup reads the keys and the placeholders of the change's address.
    String template = s.getOperation() == OperationType.DELETE && !StringUtil.isNullOrEmpty(table.getAttribute("other:delete"))
        ? table.getAttribute("other:delete") : table.getAttribute("other:update");
    for (ColumnMeta column : MetadataHelper.getColumns(connection, table.getCatalog(), table.getSchema(), table.getName()).getColumns()) {
      // A non-key column named as a {placeholder} in the template, ignoring case, is read too, so
      // each change can fill its address.
      if (!column.isKey() && StringUtil.contains(StringUtil.defaultIfEmpty(template, ""), "{" + column.getName() + "}", true)) {
        keys.add(column);
      }
    }
    SelectQuery lookup = new SelectQuery(s.getOptions());
    lookup.setTable(name);
    lookup.setWhereClause(s.getWhereClause());
    for (ColumnMeta key : keys) {
      lookup.getColumns().add(new ParameterValue(key.getName()));
    }
    ArrayList<SqlStatement> changes = new ArrayList<SqlStatement>();
    // The lookup runs as a SELECT through the engine, so terms the request cannot apply are
    // applied to the rows.
    SelectStatement found = select(lookup, table);
    while (found.next()) {
      SqlStatement change = (SqlStatement) s.clone();
      // Each change drops the original condition and gets key = value terms; a null value gives no
      // term.
      change.setWhereClause(null);
      for (int i = 0; i < keys.size(); i++) {
        if (found.getString(i) != null) {
          change.addWhereClause(new Comparison(new ParameterValue(keys.get(i).getName()), ComparisonOperator.EQUAL, literal(found.getString(i))));
        }
      }
      changes.add(change);
    }
    return changes;
  }

  /** Runs a SELECT on a built-in table. */
  private ResultTable select(SelectQuery select, TableInfo table) throws ProcessingException {
    try {
      // Rewrites the select in place; it is already the caller's clone.
      new OrMergeRewriter().apply(select);
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
    // Offline, the rows and their columns come from the cache; with AutoCache the rows are copied
    // there as the user gets them. The cache is opened only for these.
    SqlDialect cache = connection.getBoolean("AutoCache", false) || connection.getBoolean("Offline", false) ? connection.getCache() : null;
    boolean offline = cache != null && connection.getBoolean("Offline", false);
    TableName cacheTable = TableName.builder(null, null, table.getName()).build();
    SelectStatement cached;
    try {
      cached = offline ? cache.read(cacheTable) : null;
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
    // Offline there is no metadata request; the columns are those the cache read.
    ColumnMetaMap metadata = offline ? new ColumnMetaMap() : MetadataHelper.getColumns(connection, table.getCatalog(), table.getSchema(), table.getName());
    for (ColumnMeta c : offline ? cached.getColumns() : new ColumnMeta[0]) {
      metadata.add(c);
    }
    // A sliced or related table is read by child selects that each come back here; their joined
    // rows are then filtered as a whole.
    List<ResultRow> related = related(select, table);
    if (related != null) {
      return query(select, related, false, false, metadata);
    }
    AzureDevOpsQueryFilter filter = new AzureDevOpsQueryFilter();
    filter.setConnection(connection);
    filter.createQuery();
    filter.analyzeFilters(new QueryContext(select, table, metadata), null);
    // Full means the request applied the whole WHERE condition, so the engine need not apply it
    // again.
    boolean full = filter.getFilterMode() == FilterMode.Full;
    // The request is given the row limit and offset only when it returns exactly the rows asked for.
    boolean paged = full && select.getOrderBy().isEmpty()
        && (select.getOffset() == 0 || StringUtil.toBoolean(table.getAttribute("other:supportsOffset"), false));
    // With ORDER BY the request's first rows are not the first sorted ones, so it gets no limit or
    // offset; e.g. ORDER BY x LIMIT 10 reads every row and sorts here.
    SelectQuery copy = (SelectQuery) select.clone();
    if (!paged) {
      copy.setLimit(-1);
      copy.setOffset(0);
    }
    // The scope of the request: the values its address is given (the equalities pushed into it,
    // and the catalog's project for a table of a project). The rows it gives get those they lack;
    // offline, the cached rows are those of the scope.
    LinkedHashMap<String, String> scope = new LinkedHashMap<String, String>();
    // Only equalities pushed on a column count toward the scope.
    for (Object f : filter.query.getValidFilters().values()) {
      Filter pushed = (Filter) f;
      if (pushed.getColumn() != null && pushed.getOperator() == ComparisonOperator.EQUAL) {
        scope.put(pushed.getColumn().getName(), pushed.getValue());
      }
    }
    // A table of the Information schema, or of the default catalog, has no project.
    String project = StringUtil.equalsIgnoreCase(table.getSchema(), "Information") ? null
        : ProjectCatalogs.getProjectName(table.getCatalog(), connection.getProperty("CustomizedDefaultCatalogName"));
    // Only a table with a projectId column takes the project; an equality already pushed on that
    // name wins.
    if (project != null && metadata.get("projectId") != null) {
      scope.putIfAbsent(metadata.get("projectId").getName(), project);
    }
    List<ResultRow> rows = new ArrayList<ResultRow>();
    for (ResultRow row : offline ? rowsOf(cached) : run("Query", copy, table)) {
      boolean kept = true;
      for (Map.Entry<String, String> value : scope.entrySet()) {
        // Online, a row lacking a scope value gets it; offline, cached rows of another scope are
        // dropped, text compared ignoring case.
        if (!offline && row.getValue(value.getKey()) == null) {
          row.setValue(value.getKey(), value.getValue());
        }
        kept &= !offline || StringUtil.equalsIgnoreCase(row.getValue(value.getKey()), value.getValue());
      }
      if (kept) {
        rows.add(row);
      }
    }
    try {
      if (cache != null && !offline && connection.getBoolean("AutoCache", false)) {
        TransferConfig config = new TransferConfig();
        config.safeMode = true;
        config.operations = 1;
        config.scope = scope;
        // The table's columns (with its keys), then those the rows add.
        LinkedHashMap<String, ColumnMeta> columns = new LinkedHashMap<String, ColumnMeta>();
        // Lower-case keys so columnsOf adds only the columns the metadata lacks.
        metadata.getColumns().forEach(c -> columns.put(c.getName().toLowerCase(), c));
        cache.transfer(new ResultTable(columnsOf(rows, table.getName(), columns), rows, -1), cacheTable, config);
      }
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
    // Offline, the cached rows get the whole WHERE condition, offset and limit here.
    return query(select, rows, full && !offline, paged && !offline, metadata);
  }

  /**
   * Applies the statement to the rows: the WHERE condition unless the request applied all of it,
   * ORDER BY, the select list, DISTINCT, and the offset unless the request applied it, and the
   * row limit. The known columns come first in the columns of *.
   */
  private ResultTable query(SelectQuery select, List<ResultRow> all, boolean filtered, boolean paged, ColumnMetaMap known) throws ProcessingException {
    List<ResultRow> rows = new ArrayList<ResultRow>();
    for (ResultRow row : all) {
      // A row is kept only when the condition is true, so an unknown result drops it; no WHERE
      // condition keeps every row.
      if (filtered || Boolean.TRUE.equals(evaluate(select.getWhereClause(), row))) {
        rows.add(row);
      }
    }
    // List.sort is stable, so rows equal on every ORDER BY column keep the service's order.
    rows.sort((a, b) -> {
      for (OrderColumn o : select.getOrderBy()) {
        int c = compare(valueOf(select, o.getColumnName(), a), valueOf(select, o.getColumnName(), b));
        if (c != 0) {
          return o.getSortOrder() == SortOrder.Desc ? -c : c;
        }
      }
      return 0;
    });
    // A negative LIMIT means none given, so MaxRows applies; an offset the request applied is not
    // skipped again.
    return project(select, select.getTable().getName(), known, rows, paged ? 0 : select.getOffset(), select.getLimit() >= 0 ? select.getLimit() : connection.getMaxResults());
  }

  /**
   * The rows of a SELECT through the relation that BacklogRelationResolver gives its table, or null
   * when there is none: with a where text, the rows whose column is among the values its subquery
   * selects; else, for each row of the parent table, the rows whose columns have the parent's keys.
   */
  private List<ResultRow> related(SelectQuery select, TableInfo table) throws ProcessingException {
    // An IN list on the slice column gives the values to slice over.
    String slice = table.getAttribute("other:sliceColumn");
    // A slice attribute holding ; is not sliced here.
    Comparison in = slice == null || slice.contains(";") ? null : listed(select.getWhereClause(), slice);
    // Slices when each request takes one value or the list is longer than one takes; e.g. 450
    // values sliced by 200 give requests of 200, 200 and 50.
    if (in != null && (sliceSize(table) == 1 || ((ExpressionList) in.getRight()).getItems().length > sliceSize(table))) {
      return slices(select, true, table, slice, List.of(((ExpressionList) in.getRight()).getItems()));
    }
    BacklogRelationResolver resolver = new BacklogRelationResolver(null, connection);
    resolver.criteria.addAll(select.getWhereClause());
    TableName name = select.getTable();
    for (Relation relation : resolver.relationsEnabled ? resolver.getRelations(table.getCatalog(), table.getSchema(), table.getName(), null) : new ArrayList<Relation>()) {
      ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
      if (relation.where != null) {
        // The subquery is the text between the first ( and the last ) of the where text.
        String subquery = relation.where.substring(relation.where.indexOf('(') + 1, relation.where.lastIndexOf(')'));
        SelectStatement parent;
        try {
          parent = execute(StatementInfo.parse(subquery).getStatement());
        } catch (ProcessingException e) {
          // An engine error goes on unchanged; any other is wrapped.
          throw e;
        } catch (Exception e) {
          throw ErrorFactory.wrap(e);
        }
        ArrayList<SqlExpression> values = new ArrayList<SqlExpression>();
        while (parent.next()) {
          // The subquery's first column gives the values.
          values.add(literal(parent.getString(0)));
        }
        // No values means no rows, and no request on the child table.
        if (!values.isEmpty()) {
          SelectQuery child = child(select);
          child.addWhereClause(new Comparison(new ParameterValue(relation.mappings.get(0)[0]), ComparisonOperator.IN, new ExpressionList(values.toArray(new SqlExpression[0]))));
          rows.addAll(rowsOf(select(child, table)));
        }
        // The loop returns on its first relation, so only that one is used.
        return rows;
      }
      // Each mapping is child column at 0 and parent column at 1; the parent table is read for its
      // mapped columns.
      SelectQuery parent = new SelectQuery(select.getOptions());
      parent.setTable(TableName.builder(name.getCatalog(), name.getSchema(), relation.table).build());
      for (String[] mapping : relation.mappings) {
        parent.getColumns().add(new ParameterValue(mapping[1]));
      }
      SelectStatement keys = execute(parent);
      // One mapped column slices over the parent's values; several give one child select per
      // parent row with column = value for each.
      if (relation.mappings.size() == 1) {
        ArrayList<SqlExpression> values = new ArrayList<SqlExpression>();
        while (keys.next()) {
          values.add(literal(keys.getString(0)));
        }
        return slices(select, false, table, relation.mappings.get(0)[0], values);
      }
      while (keys.next()) {
        SelectQuery child = child(select);
        for (int i = 0; i < relation.mappings.size(); i++) {
          child.addWhereClause(new Comparison(new ParameterValue(relation.mappings.get(i)[0]), ComparisonOperator.EQUAL, literal(keys.getString(i))));
        }
        rows.addAll(rowsOf(select(child, table)));
      }
      return rows;
    }
    // Null sends the caller on to a plain request.
    return null;
  }

  /** How many values of the slice column one request takes: 200 when the table's slice takes several, else 1. */
  private static int sliceSize(TableInfo table) {
    return StringUtil.equalsIgnoreCase(table.getAttribute("other:sliceType"), "multiple") ? 200 : 1;
  }

  /**
   * The rows of the SELECT (without its IN term on the column when it is listed) for the values
   * of the slice column: column = value for each one, or column IN (...) for as many as one
   * request takes.
   */
  private List<ResultRow> slices(SelectQuery select, boolean listed, TableInfo table, String column, List<SqlExpression> values) throws ProcessingException {
    ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
    int size = sliceSize(table);
    for (int i = 0; i < values.size(); i += size) {
      // The last part may be shorter than the slice size.
      List<SqlExpression> part = values.subList(i, Math.min(i + size, values.size()));
      SelectQuery child = child(select);
      // When listed, the original IN term is removed so each child carries only its own part.
      child.setWhereClause(listed ? without(child.getWhereClause(), listed(child.getWhereClause(), column)) : child.getWhereClause());
      child.addWhereClause(size == 1 ? new Comparison(new ParameterValue(column), ComparisonOperator.EQUAL, part.get(0))
          : new Comparison(new ParameterValue(column), ComparisonOperator.IN, new ExpressionList(part.toArray(new SqlExpression[0]))));
      rows.addAll(rowsOf(select(child, table)));
    }
    return rows;
  }

  /** The column IN (...) term of the WHERE condition's AND chain, or null. */
  static Comparison listed(SqlExpression where, String column) {
    if (where instanceof BinaryCondition && ((BinaryCondition) where).getOperator() == LogicalOperator.And) {
      Comparison left = listed(((BinaryCondition) where).getLeft(), column);
      return left != null ? left : listed(((BinaryCondition) where).getRight(), column);
    }
    // Only column IN list with the column on the left counts, names ignoring case; the leftmost
    // such term wins.
    return where instanceof Comparison && ((Comparison) where).getOperator() == ComparisonOperator.IN && ((Comparison) where).getLeft() instanceof ParameterValue
        && ((ParameterValue) ((Comparison) where).getLeft()).getColumnName().equalsIgnoreCase(column) ? (Comparison) where : null;
  }

  /** A copy of the SELECT that reads all of its rows: every column, no order, no limit. */
  private static SelectQuery child(SelectQuery select) {
    // The clone keeps the WHERE condition and DISTINCT; the outer query applies order, list and
    // paging once over the joined rows.
    SelectQuery child = (SelectQuery) select.clone();
    child.getColumns().clear();
    child.getColumns().add(new ColumnReference(null, "*"));
    child.getOrderBy().clear();
    child.setLimit(-1);
    child.setOffset(0);
    return child;
  }

  private static ParameterName literal(String value) {
    ParameterName p = new ParameterName(null);
    // A null becomes a SQL null literal, so a comparison with it is unknown.
    p.setValue(value == null ? CellValue.nullValue() : new CellValue(ValueType.STRING, value));
    return p;
  }

  private static List<ResultRow> rowsOf(SelectStatement table) throws ProcessingException {
    ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
    while (table.next()) {
      ValueStore row = new ValueStore();
      for (int i = 0; i < table.getColumns().length; i++) {
        row.setValue(table.getColumns()[i].getName(), table.getString(i));
      }
      rows.add(row);
    }
    return rows;
  }

  private static void addInput(BaseContext input, String name, SqlExpression value) throws ProcessingException {
    // Only bound values go in; an expression, a null value or an unnamed argument adds nothing.
    Object v = value instanceof ParameterName ? evaluate(value, null) : null;
    if (name != null && v != null) {
      input.setValue(name, v.toString());
    }
  }

  /** Columns for the keys of the rows, in the order they first appear, added to those given. */
  private static ColumnMeta[] columnsOf(List<ResultRow> rows, String table, LinkedHashMap<String, ColumnMeta> columns) {
    for (ResultRow row : rows) {
      for (String key : row.getKeys()) {
        // Keys are lower case, so the first spelling seen is kept; every added column is text of
        // 2000.
        columns.putIfAbsent(key.toLowerCase(), new ColumnMeta(table, table, key, key, Types.VARCHAR, 2000));
      }
    }
    return columns.values().toArray(new ColumnMeta[0]);
  }

  /** The rows of the select list, without repeats for DISTINCT, from the offset to the limit. */
  private static ResultTable project(SelectQuery select, String table, ColumnMetaMap known, List<ResultRow> rows, int offset, int limit) throws ProcessingException {
    LinkedHashMap<String, ColumnMeta> columns = new LinkedHashMap<String, ColumnMeta>();
    for (ColumnReference item : select.getColumns()) {
      // A * adds the known columns, then the keys the rows bring; a computed item named * counts
      // as an item.
      if (item.getColumnName().equals("*") && !(item instanceof ComputedColumn)) {
        for (ColumnMeta c : known.getColumns()) {
          columns.putIfAbsent(c.getName().toLowerCase(), new ColumnMeta(table, table, c.getName(), c.getName(), Types.VARCHAR, 2000));
        }
        columnsOf(rows, table, columns);
      } else {
        // A computed item that is a bound value takes that value's type; all others are text.
        int type = item instanceof ComputedColumn && ((ComputedColumn) item).getExpression() instanceof ParameterName
            && ((ParameterName) ((ComputedColumn) item).getExpression()).getValue() != null
            ? ((ParameterName) ((ComputedColumn) item).getExpression()).getValue().getType() : Types.VARCHAR;
        columns.putIfAbsent(item.getName().toLowerCase(), new ColumnMeta(table, table, item.getName(), item.getName(), type, 2000));
      }
    }
    ArrayList<ResultRow> out = new ArrayList<ResultRow>();
    ArrayList<List<String>> seen = new ArrayList<List<String>>();
    for (ResultRow row : rows) {
      ValueStore projected = new ValueStore();
      for (ColumnReference item : select.getColumns()) {
        if (item instanceof ComputedColumn) {
          Object v = evaluate(((ComputedColumn) item).getExpression(), row);
          projected.setValue(item.getName(), v == null ? null : v.toString());
        } else if (!item.getColumnName().equals("*")) {
          projected.setValue(item.getName(), row.getValue(item.getColumnName()));
        }
      }
      ArrayList<String> values = new ArrayList<String>();
      for (ColumnMeta c : columns.values()) {
        // A column no item set, e.g. one from *, takes the row's value.
        String v = projected.getCount(c.getName()) > 0 ? projected.getValue(c.getName()) : row.getValue(c.getName());
        projected.setValue(c.getName(), v);
        values.add(v);
      }
      // DISTINCT compares the whole projected row as exact text; seen is filled even without
      // DISTINCT.
      if (!(select.isDistinct() && seen.contains(values))) {
        seen.add(values);
        out.add(projected);
      }
    }
    // The end is computed as a long so offset + limit cannot overflow; e.g. offset 10 with limit
    // Integer.MAX_VALUE ends at the list size, and an offset past the end gives no rows.
    List<ResultRow> page = out.subList(Math.min(offset, out.size()), limit < 0 ? out.size() : (int) Math.min((long) offset + limit, out.size()));
    return new ResultTable(columns.values().toArray(new ColumnMeta[0]), page, -1);
  }

  /** The row's value of a column, or of the column that a select item of that alias names. */
  private static Object valueOf(SelectQuery select, String name, ResultRow row) {
    for (ColumnReference item : select.getColumns()) {
      // An alias of a plain column sorts by that column; any other name is read from the row as it
      // is.
      if (name.equalsIgnoreCase(item.getAlias()) && !(item instanceof ComputedColumn)) {
        name = item.getColumnName();
      }
    }
    try {
      return row.getValue(name);
    } catch (ProcessingException e) {
      return null;
    }
  }

  /**
   * The value of an expression on a row: text, a truth value, or null. A condition is true, false
   * or null when it cannot be known (a comparison with null).
   */
  static Object evaluate(SqlExpression e, ResultRow row) throws ProcessingException {
    if (e == null) {
      // No condition counts as true.
      return Boolean.TRUE;
    }
    if (e instanceof ParameterName) {
      CellValue v = ((ParameterName) e).getValue();
      // A boolean literal becomes a Boolean; every other value is text.
      return v == null || v.isNull() ? null : v.getValueType() == ValueType.BOOLEAN ? (Object) Boolean.valueOf(v.asString(null)) : v.asString(null);
    }
    if (e instanceof ColumnReference) {
      return row.getValue(((ColumnReference) e).getColumnName());
    }
    if (e instanceof BinaryCondition) {
      BinaryCondition b = (BinaryCondition) e;
      // A side that is not a truth value, such as text, counts as unknown.
      Object left = truth(evaluate(b.getLeft(), row));
      if (b.getOperator() == LogicalOperator.Not) {
        return left == null ? null : !(Boolean) left;
      }
      Object right = truth(evaluate(b.getRight(), row));
      Boolean decisive = b.getOperator() == LogicalOperator.And ? Boolean.FALSE : Boolean.TRUE;
      // For AND a false side decides, for OR a true one; otherwise an unknown side makes the
      // result unknown; e.g. null AND false is false, null AND true is null.
      return decisive.equals(left) || decisive.equals(right) ? decisive : left == null || right == null ? null : !decisive;
    }
    Comparison c = (Comparison) e;
    Object left = evaluate(c.getLeft(), row);
    ComparisonOperator op = c.getOperator();
    if (op == ComparisonOperator.IS_NULL || op == ComparisonOperator.IS_NOT_NULL) {
      // IS NULL and IS NOT NULL are never unknown.
      return (left == null) == (op == ComparisonOperator.IS_NULL);
    }
    if (op == ComparisonOperator.IN || op == ComparisonOperator.NOT_IN) {
      // A match decides at once; otherwise a null left side or item makes the result unknown; e.g.
      // 1 NOT IN (2, null) is null, so the row is dropped.
      boolean unknown = left == null;
      for (SqlExpression item : ((ExpressionList) c.getRight()).getItems()) {
        Object v = evaluate(item, row);
        if (left != null && v != null && compare(left, v) == 0) {
          return op == ComparisonOperator.IN;
        }
        unknown |= v == null;
      }
      return unknown ? null : op == ComparisonOperator.NOT_IN;
    }
    Object right = evaluate(c.getRight(), row);
    if (left == null || right == null) {
      return null;
    }
    if (op == ComparisonOperator.LIKE || op == ComparisonOperator.NOT_LIKE) {
      StringBuilder regex = new StringBuilder();
      // % matches any run and _ one character; all else is literal, case is ignored, and DOTALL
      // lets % span lines.
      for (char ch : right.toString().toCharArray()) {
        regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
      }
      boolean match = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(left.toString()).matches();
      return match == (op == ComparisonOperator.LIKE);
    }
    int r = compare(left, right);
    switch (op) {
      case EQUAL: return r == 0;
      case NOT_EQUAL: return r != 0;
      case BIGGER: return r > 0;
      case BIGGER_EQUAL: return r >= 0;
      case SMALLER: return r < 0;
      // Also takes any operator not listed above.
      default: return r <= 0;
    }
  }

  private static Object truth(Object value) {
    return value instanceof Boolean ? value : null;
  }

  /** Orders two values: nulls first, numbers as numbers, the rest as text ignoring case. */
  private static int compare(Object a, Object b) {
    if (a == null || b == null) {
      // Null sorts before any value; two nulls are equal.
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    try {
      // Both sides must parse as numbers; e.g. 10 is greater than 9, but "10" against "a" falls
      // back to text.
      return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
    } catch (NumberFormatException e) {
      return a.toString().compareToIgnoreCase(b.toString());
    }
  }

  /** A script run on the statement whose items are kept as rows, each with the values of lacking it lacks. */
  private ContextHolder context(List<ResultRow> rows, ResultRow lacking, String folder, QueryRequest command) throws ProcessingException {
    // Each item the script pushes becomes a row with all its values, then gets the values of
    // lacking it does not have.
    ContextHolder context = new ContextHolder(new EngineFactory(folder), (c, item) -> {
      ValueStore row = new ValueStore();
      for (Object n : item.getNames(null, true)) {
        row.setValues((String) n, item.getAttributeValues((String) n, false));
      }
      StringUtil.copyValues(lacking, row, false);
      rows.add(row);
    }, null, null, new DataStore(), folder == null ? 8 : 0);
    context.setObject("connection", connection);
    if (command != null) {
      context.setObject("command", command);
    }
    return context;
  }

  /** Runs the handler MetadataOperation chooses for the operation on the statement, and gives the rows it pushed. */
  private List<ResultRow> run(String operation, SqlStatement statement, TableInfo table) throws ProcessingException {
    QueryRequest command = statement == null ? null : new QueryRequest(statement, 0);
    String[] values = statement == null ? new String[]{"operationname", operation} : new String[]{"operationname", operation,
        "table", table.getName(), "CatalogName", statement.getTable().getCatalog(), "SchemaName", statement.getTable().getSchema()};
    return run(MetadataHelper.handlerFor(connection, command, values), command, Map.of(), values);
  }

  /** Runs the handler on the command with the objects and the input of name and value pairs, and gives the rows it pushed. */
  private List<ResultRow> run(ProcedureInterface handler, QueryRequest command, Map<String, Object> objects, String... values) throws ProcessingException {
    ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
    ContextHolder context = context(rows, new ValueStore(), null, command);
    for (Map.Entry<String, Object> o : objects.entrySet()) {
      context.setObject(o.getKey(), o.getValue());
    }
    BaseContext input = new BaseContext();
    for (int i = 0; i < values.length; i += 2) {
      // values alternates name and value: values[i] is a name, values[i + 1] its value.
      input.setValue(values[i], values[i + 1]);
    }
    context.runProcedure(handler, new BaseContext(), null, input, null);
    return rows;
  }

  /**
   * Runs a script of the Location folder with the input as its _input, the item _connection and
   * the Query operation, and gives the rows it dispatched. A call of Query runs SELECT * on the
   * call's own table, CatalogName and SchemaName.
   */
  private List<ResultRow> runScript(File script, SqlStatement statement, BaseContext input) throws ProcessingException {
    ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
    ValueStore lacking = new ValueStore();
    for (Object n : input.getNames(null, true)) {
      lacking.setValues((String) n, input.getAttributeValues((String) n, false));
    }
    ContextHolder context = context(rows, lacking, script.getParent(), new QueryRequest(statement, 0));
    ProcedureInterface query = new QueryHandler() {
      @Override
      public void handleRow(ProcedureRequest request) throws ProcessingException {
        // A Query call reads SELECT * on the table it names, not on the statement given to
        // runScript.
        SelectQuery call = new SelectQuery(statement.getOptions());
        call.setTable(TableName.builder(request.getParameter("CatalogName"), request.getParameter("SchemaName"), request.getParameter("table")).build());
        call.getColumns().add(new ColumnReference(null, "*"));
        request.setObject("command", new QueryRequest(call, 0));
        super.handleRow(request);
      }
    };
    context.registerFunction(new FunctionDefinition(query.getName(), query, FunctionDefinition.FUNCTION));
    context.getItems().put("_connection", new ProviderItem(new ConnectionPropertyProvider(connection)));
    context.outputSettings.sharedKeys.add("_connection");
    context.runNamed(script.getName(), new BaseContext(), null, input, null);
    return rows;
  }
}
