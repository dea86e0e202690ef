/*
 * Builds the column list for an Azure DevOps view and writes it to a procedure request. handleRow
 * reads the connection, catalog and schema, then calls configure and loadColumns. loadColumns
 * reads the static columns from an .rsd file, and loadViewConfig classifies the view as backlog,
 * internal or plain and picks a URL. When custom fields are on and a URL exists, sendRequest is
 * given this object, and the rows it hands to processRow add columns according to that view type.
 * writeColumns then appends any columns gathered in valueStore and writes the whole list.
 */
package LorraRex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

public class WorkItemTable extends BaseProcedure implements ProcedureInterface, ExecutableInterface {

	/**
	 * Set from the view's "other:viewType" attribute in loadViewConfig, and read by processRow to
	 * choose how each row becomes columns.
	 */
	private boolean isBacklog = false;
	private boolean isInternal = false;
	/**
	 * True only for internal WorkItems or WorkItemRevisions views with custom fields on. Each row
	 * is then one field definition rather than a data record.
	 */
	private boolean useDirectUrl = false;

	/**
	 * Created only on the batch path of loadViewConfig. Its being non-null is what makes
	 * writeColumns add columns from its keys.
	 */
	ValueStore valueStore;
	protected ArrayList<ColumnMeta> columns = new ArrayList<ColumnMeta>();
	protected boolean includeCustomFields;
	private String catalogName;
	private String schemaName;

	public void loadViewConfig(String configPath) throws ProcessingException {
		tableMeta = MetadataHelper.getTableMeta(connection, catalogName, schemaName, viewName, true, false);
		isBacklog = StringUtil.equalsIgnoreCase(tableMeta.getAttribute("other:viewType"), "backlog");
		isInternal = StringUtil.equalsIgnoreCase(tableMeta.getAttribute("other:viewType"), "internal");
		// This default URL is used by plain views and by internal views with custom fields off.
		// The branches below may replace it or null it.
		url = tableMeta.getAttribute("other:baseUrl") + ((AzureDevOpsQuery)query).getBaseUrl() + "/" + tableMeta.getAttribute("columnUrl");
		if (isInternal) {
			// Internal views replace the columns that loadColumns just loaded. For example,
			// configPath "X" and view "Tasks" read "X_Tasks_internal.rsd".
			columns = MetadataHelper.loadColumns(catalogName, schemaName, viewName, configPath + "_" + viewName + "_internal.rsd", connection);
			if (includeCustomFields) {
				if (StringUtil.equalsIgnoreCase("WorkItems", tableMeta.getName()) || StringUtil.equalsIgnoreCase("WorkItemRevisions", tableMeta.getName())) {
					useDirectUrl = true;
					// A configured "url" setting overrides the base URL and gets a trailing slash.
					// The project segment is added only when a project name is set, and it is
					// URL-encoded.
					String uri = StringUtil.isNullOrEmpty(settings.getValue("url")) ? tableMeta.getAttribute("other:baseUrl") : settings.getValue("url") + "/";
					uri += ((AzureDevOpsQuery)query).getBaseUrl() + (((AzureDevOpsQuery)query).getProjectName() != null ? "/" + StringUtil.urlEncode(((AzureDevOpsQuery)query).getProjectName()) : "") + workItemFieldsPath(tableMeta);
					url = uri;
					resultPath = tableMeta.getAttribute("other:relativexPath");
				} else {
					// Other internal views fetch data rows through a streaming batch request with
					// flattened JSON. The keys of those rows become columns.
					valueStore = new ValueStore();
					executor.setStreaming(true);
					url = buildBatchUrl();
					httpRequest.addOption(StreamOption.JSON_STREAM_FLATTEN);
					resultPath = tableMeta.getAttribute("other:relativexPath") + "/" + tableMeta.getAttribute("other:scanObject");
				}
			}
		} else if(StringUtil.isNullOrEmpty(tableMeta.getAttribute("columnUrl"))) {
			url = null;
		}
	}

	@Override
	public void processRow(ResultRow loaded) throws ProcessingException {
		// Backlog is checked first, so a view is handled as backlog even if another flag were also
		// set.
		if (isBacklog) {
			addBacklogColumns(loaded);
		} else if (isInternal) {
			if (useDirectUrl) {
				addInternalColumn(loaded);
			} else {
				addCustomFields(loaded);
			}
		} else {
			addFlatColumns(loaded);
		}
	}

	public void writeColumns(ProcedureRequest request) throws ProcessingException {
		if (valueStore != null) {
			Enumeration fields = Collections.enumeration(Arrays.asList(valueStore.getKeys()));
			while (fields.hasMoreElements()) {
				String col = (String) fields.nextElement();
				// Underscores in a key become path separators; for example, "fields_System_Title"
				// becomes scanObject + "/fields/System/Title".
				String path = tableMeta.getAttribute("other:scanObject") + "/" + StringUtil.replace(col, "_", "/");
				// The type is read before the name is de-duplicated, so a renamed column such as
				// "Foo2" keeps what valueStore holds for "Foo".
				String type = valueStore.getValue(col);
				col = uniqueName(col);
				// Gathered columns are non-key array columns with no type name or description.
				ColumnMeta.Builder column = newColumn(false, col, type, path, true, "", "", false);
				columns.add(column.build());
			}
		}
		MetadataHelper.writeColumns(columns, request);
	}

	/**
	 * The fields path is returned only for the two views that use the direct URL. For any other
	 * table it is empty, so the URL ends at the project.
	 */
	private String workItemFieldsPath(TableInfo table) {
		if (StringUtil.equalsIgnoreCase(table.getName(), "WorkItems") || StringUtil.equalsIgnoreCase(table.getName(), "WorkItemRevisions")) {
			return "/_apis/wit/fields?api-version=" + getApiVersion() + "&$expand=extensionFields";
		}
		return "";
	}

	/**
	 * Sets up the query as a SELECT with a batchSize filter of 200 and the API version from the
	 * connection. The result is the base URL, the encoded Organization and the query's
	 * fetchResponse joined into one URL.
	 */
	private String buildBatchUrl() throws ProcessingException {
		query.setOperation(OperationType.SELECT);
		query.setTableMeta(tableMeta);
		query.setTableName(tableMeta.getName());
		query.setUri(uri);
		query.getFilters().put("batchSize", new Filter("batchSize", "200", ComparisonOperator.EQUAL, null));
		((AzureDevOpsQuery)query).setApiVersion(connection.getProperty("AzureDevOpsServiceAPI"));
		return tableMeta.getAttribute("other:baseUrl") + StringUtil.urlEncode(connection.getProperty("Organization")) + "/" + query.fetchResponse();
	}

	private void addBacklogColumns(ResultRow row) throws ProcessingException {
		// The fixed Id key column is added first and supports "=" and "in"; this is why an "id"
		// entry in the loop below is skipped.
		ColumnMeta.Builder column = newColumn(true, "Id", "string", "target/id", true, "ids", "Unique ID of the Work Item", true);
		column.setProperty("other:supportedoperators", "=,in");
		columns.add(column.build());
		String path;
		int index = 0;
		String columnName = row.getValue("columnfields_" + index + "_columnfieldreference_name");
		if (!StringUtil.isNullOrEmpty(columnName)) {
			// Reads entries index 0, 1, 2, … until the name at that index is empty. For example,
			// names at 0 and 1 and none at 2 yield two columns.
			while (!StringUtil.isNullOrEmpty(row.getValue("columnfields_" + index + "_columnfieldreference_name"))) {
				String prefix = "columnFields_" + index;
				columnName = row.getValue(prefix + "_columnfieldreference_name");
				// Reference names are lower-cased into the path, so "System.Title" becomes
				// "fields/system.title".
				path = "fields/" + row.getValue(prefix + "_columnfieldreference_referencename").toLowerCase();
				if (!StringUtil.equalsIgnoreCase(columnName, "id")) {
					columns.add(newColumn(false, columnName, "string", path, true, "", "", false).build());
				}
				index++;
			}
		}
		// ProjectId and TeamId are key columns flagged as mirror; AreaPath follows them as a
		// non-key column.
		column = newColumn(true, "ProjectId", "string", "projectId", true, "projectId", "Id of the Project", true);
		column.setProperty("other:mirror", "true");
		columns.add(column.build());
		column = newColumn(false, "AreaPath", "string", "fields/System.AreaPath", true, "AreaPath", "Area paths are used to filter the backlog items based on the team", true);
		columns.add(column.build());
		column = newColumn(true, "TeamId", "string", "teamId", true, "teamId", "Id of the Team", true);
		column.setProperty("other:mirror", "true");
		columns.add(column.build());
	}

	private void addFlatColumns(ResultRow row) throws ProcessingException {
		int index = 0;
		String columnName = row.getValue("columns_" + index + "_name");
		ColumnMeta.Builder column;
		if (!StringUtil.isNullOrEmpty(columnName)) {
			while (!StringUtil.isNullOrEmpty(row.getValue("columns_" + index + "_name"))) {
				String prefix = "columns_" + index;
				String name = row.getValue(prefix + "_name");
				String referenceName = "fields/" + row.getValue(prefix + "_referenceName").toLowerCase();
				// The id column, matched ignoring case, becomes a key whose path is its
				// lower-cased name, so "ID" maps to "id". Every other column maps to "fields/"
				// plus its lower-cased reference name.
				if (StringUtil.equalsIgnoreCase(name, "id")) {
					column = newColumn(true, name, "string", name.toLowerCase(), true, "ids", "Unique ID of the Work Item", true);
					column.setProperty("other:supportedoperators", "=,in");
					columns.add(column.build());
				} else {
					columns.add(newColumn(false, name, "string", referenceName, true, "", "", false).build());
				}
				index++;
			}
		}
		// Url and ProjectId are appended after the loop.
		column = newColumn(false, "Url", "string", "url", false, "", "URL of the WorkItem", true);
		columns.add(column.build());
		column = newColumn(true, "ProjectId", "string", "projectId", false, "projectId", "Id of the Project", true);
		column.setProperty("other:mirror", "true");
		columns.add(column.build());
	}

	private void addInternalColumn(ResultRow row) throws ProcessingException {
		// The name is made unique before the identity check, so a skipped field uses no name.
		String name = uniqueName(row.getValue("name"));
		String referenceName = row.getValue("referenceName");
		// identity fields are skipped for the WorkItems view
		if (StringUtil.contains(BaseProcedure.identityFields, referenceName, true) && StringUtil.equalsIgnoreCase(viewName, "WorkItems")) {
			return;
		}
		referenceName = "fields/" + referenceName;
		ColumnMeta.Builder column = newColumn(false, name, mapColumnType(row.getValue("type")), referenceName, false, "", row.getValue("description"), false);
		// For example, a reference "System.Title" gives the aggregate "/[fields/System.Title]".
		column.setProperty("other:aggregate", "/[" + referenceName + "]");
		columns.add(column.build());
	}

	/**
	 * Matching ignores case. Any other value, null included, maps to "string".
	 */
	private static String mapColumnType(String value) {
		String type;
		if (StringUtil.equalsIgnoreCase("dateTime", value)) {
			type = "datetime";
		} else if (StringUtil.equalsIgnoreCase("boolean", value)) {
			type = "boolean";
		} else if (StringUtil.equalsIgnoreCase("double", value)) {
			type = "double";
		} else {
			type = "string";
		}
		return type;
	}

	private void addCustomFields(ResultRow row) throws ProcessingException {
		String key;
		String value;
		Enumeration keys = Collections.enumeration(Arrays.asList(row.getKeys()));
		while (keys.hasMoreElements()) {
			// Each "$" in a key becomes "_", and the value is then read under the changed key
			// before being stored in valueStore.
			key = StringUtil.replace((String) keys.nextElement(), "$", "_");
			value = row.getValue(key);
			valueStore.setValue(key, value);
		}
	}

	/**
	 * The match ignores case against the columns built so far. If "Title" exists the result is
	 * "Title2", or "Title3" if "Title2" is also taken.
	 */
	protected String uniqueName(String value) {
		if (containsName(columns, value)) {
			int index = 2;
			while (containsName(columns, value + index)) {
				index++;
			}
			value = value + index;
		}
		return value;
	}

	private static boolean containsName(ArrayList<ColumnMeta> columns, String value) {
		for (final ColumnMeta column : columns) {
			if (StringUtil.equalsIgnoreCase(column.getName(), value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleRow(ProcedureRequest request) throws ProcessingException {
		// Order matters: the connection, catalog and schema must be set before configure reads
		// connection properties and loadColumns builds file names and columns.
		connection = (ConnectionInfo)request.getObject("connection");
		catalogName = StringUtil.defaultIfEmpty(request.getParameter("CatalogName"), connection.getCatalog());
		schemaName = StringUtil.defaultIfEmpty(request.getParameter("SchemaName"), connection.getSchema());
		configure(request);
		loadColumns();
		writeColumns(request);
	}

	
	public void configure(ProcedureRequest request) throws ProcessingException {
		super.initialize(request);
		// IncludeCustomFields is read as true unless the connection sets it otherwise.
		includeCustomFields = StringUtil.toBoolean(connection.getProperty("IncludeCustomFields"), true);
		method = "get";
		resultPath = "/";
	}
	

	public void loadColumns() throws ProcessingException {
		// The .rsd file name is built from the resolved schema kind and the view name.
		// loadViewConfig then reuses the same prefix for the internal file.
		String configPath = RepositoryCatalog.resolveSchemaKind(schemaName, connection.getProperty("UserViewsSchemaName"));
		columns = MetadataHelper.loadColumns(catalogName, schemaName, viewName, configPath + "_" + viewName + ".rsd", connection);
		loadViewConfig(configPath);
		// Rows from this request reach processRow, which adds to the columns loaded above.
		if (includeCustomFields && url != null) {
			httpRequest.setUrl(url);
			httpRequest.setResultPath(resultPath);
			httpRequest.setMethod(method);
			try {
				sendRequest(executor, this.settings, this, httpRequest);
			} catch (final ProcessingException e) {
				final String message = StringUtil.describe(e);
				// Errors whose message mentions 401 Unauthorized or 403 Forbidden are marked not
				// retryable. All other failures are retryable, and each is wrapped as a METADATA
				// error.
				final boolean authError = StringUtil.contains(message, "401 Unauthorized", true) || StringUtil.contains(message, "403 Forbidden", true);
				throw ErrorFactory.wrapWithDetail(e, new ErrorDetail(ErrorType.METADATA, "Cannot retrieve columns: " + message)).setRetryable(!authError);
			}
		}
	}

	@Override
	public String getName() {
		return null;
	}

	public ColumnMeta.Builder newColumn(boolean keyColumn, String name, String type, String path, boolean isArray, String typeName, String description,
			boolean alias) {
		// With UseSimpleNames on, spaces become underscores, so "Area Path" becomes "Area_Path".
		// Table, schema and catalog come from fields that handleRow sets, so this must run after
		// handleRow.
		if (connection.getBoolean("UseSimpleNames", false)) {
			name = StringUtil.replace(name, " ", "_");
		}
		final ColumnMeta.Builder b = new ColumnMeta.Builder();
		b.setTable(viewName);
		b.setSchema(schemaName);
		b.setCatalog(catalogName);
		b.setName(name);
		b.setKey(keyColumn);
		b.setType(type);
		b.setPath(path);
		b.setArray(Boolean.valueOf(isArray));
		b.setTypeName(typeName);
		b.setDescription(description);
		b.setEnabled(true);
		b.setAlias(alias);
		return b;
	}

}
