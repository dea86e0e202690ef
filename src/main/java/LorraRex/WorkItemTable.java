package LorraRex;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Builds column metadata for a work-item view from static .rsd files and, when custom fields are
 * on, from a live fields request.
 */
public class WorkItemTable extends AzureDevOpsDataSource implements ProcedureInterface, ExecutableInterface {

	private boolean isBacklog = false;
	private boolean isInternal = false;
	private boolean useDirectUrl = false;

	ValueStore valueStore;
	protected ArrayList<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
	protected boolean includeCustomFields;
	private String catalogName;
	private String schemaName;

	/**
	 * Must run after configure, because it needs query, connection and properties. The view type
	 * picks which column builder addColumns uses.
	 */
	public void loadViewConfig(String configPath) throws ProcessingException {
		settings = ProcedureParser.loadTable(connection, catalogName, schemaName, viewName, true, false);
		isBacklog = StringUtil.equalsIgnoreCase(settings.getAttribute("other:viewType"), "backlog");
		isInternal = StringUtil.equalsIgnoreCase(settings.getAttribute("other:viewType"), "internal");
		url = settings.getAttribute("other:baseUrl") + ((AzureDevOpsQuery)query).getOrganization() + "/" + settings.getAttribute("columnUrl");
		if (isInternal) {
			// Internal views replace the columns loaded in loadColumns with the _internal.rsd set.
			columns = ColumnLoader.load(catalogName, schemaName, viewName, configPath + "_" + viewName + "_internal.rsd", connection);
			if (includeCustomFields) {
				if (StringUtil.equalsIgnoreCase("WorkItems", settings.getName()) || StringUtil.equalsIgnoreCase("WorkItemRevisions", settings.getName())) {
					useDirectUrl = true;
					// A "url" property overrides the base URL and gets a trailing slash added. The
					// project segment is appended only when a project is set.
					String uri = StringUtil.isNullOrEmpty(properties.get("url")) ? settings.getAttribute("other:baseUrl") : properties.get("url") + "/";
					uri += ((AzureDevOpsQuery)query).getOrganization() + (((AzureDevOpsQuery)query).getProject() != null ? "/" + StringUtil.encodeUrl(((AzureDevOpsQuery)query).getProject()) : "") + workItemFieldsPath(settings);
					url = uri;
					relativePath = settings.getAttribute("other:relativexPath");
				} else {
					// Non-WorkItems internal views stream a flattened JSON batch. Field names
					// collect in valueStore and become columns later in writeColumns.
					valueStore = new ValueStore();
					((StreamingQuery)executor).setStreaming(true);
					url = buildBatchUrl();
					request.addOption(StreamOption.JSON_STREAM_FLATTEN);
					relativePath = settings.getAttribute("other:relativexPath") + "/" + settings.getAttribute("other:scanObject");
				}
			}
		} else if(StringUtil.isNullOrEmpty(settings.getAttribute("columnUrl"))) {
			// A non-internal view without columnUrl skips the remote request in loadColumns.
			url = null;
		}
	}

	@Override
	public void addColumns(Settings loaded) throws ProcessingException {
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

	/**
	 * Adds any streamed custom fields after the loaded columns and then writes them all. A field
	 * name's "_" becomes "/" to rebuild its JSON path under scanObject.
	 */
	public void writeColumns(ProcedureRequest request) throws ProcessingException {
		if (valueStore != null) {
			Enumeration fields = StringUtil.toEnumeration(valueStore.names());
			while (fields.hasMoreElements()) {
				String col = (String) fields.nextElement();
				String path = settings.getAttribute("other:scanObject") + "/" + StringUtil.replace(col, "_", "/");
				// The name is de-duplicated before the type lookup, so a renamed column such as
				// "Foo2" looks up "Foo2" in valueStore.
				col = uniqueName(col);
				ColumnDefinition.Builder column = newColumn(false, col, valueStore.get(col), path, true, "", "", false);
				columns.add(column.build());
			}
		}
		ColumnLoader.write(columns, request);
	}

	private String workItemFieldsPath(TableRef settings) {
		if (StringUtil.equalsIgnoreCase(settings.getName(), "WorkItems") || StringUtil.equalsIgnoreCase(settings.getName(), "WorkItemRevisions")) {
			// Returns a path only for WorkItems and WorkItemRevisions; other views get an empty
			// suffix.
			return "/_apis/wit/fields?api-version=" + getApiVersion() + "&$expand=extensionFields";
		}
		return "";
	}

	private String buildBatchUrl() throws ProcessingException {
		query.setQueryType(QueryType.SELECT);
		query.setTable(settings);
		query.setTableName(settings.getName());
		query.setUri(uri);
		// Fixes the batch size at 200 for the batch request.
		query.getFilters().put("batchSize", new FilterItem("batchSize", "200", Operator.EQUAL, null));
		((AzureDevOpsQuery)query).setServiceApi(connection.getProperty("AzureDevOpsServiceAPI"));
		String tempUrl = query.build();
		return settings.getAttribute("other:baseUrl") + StringUtil.encodeUrl(connection.getProperty("Organization")) + "/" + tempUrl;
	}

	private void addBacklogColumns(Settings settings) throws ProcessingException {
		ColumnDefinition.Builder column = newColumn(true, "Id", "string", "target/id", true, "ids", "Unique ID of the Work Item", true);
		column.setProperty("other:supportedoperators", "=,in");
		columns.add(column.build());
		String path;
		int index = 0;
		// Reads fields in order starting at index 0 and stops at the first missing name, so any
		// gap ends the list. Id is skipped because it is added first as the key.
		String settingsValue = settings.get("columnfields_" + index + "_columnfieldreference_name");
		if (!StringUtil.isNullOrEmpty(settingsValue)) {
			while (!StringUtil.isNullOrEmpty(settings.get("columnfields_" + index + "_columnfieldreference_name"))) {
				// The key prefix uses a capital F while the loop test uses lower case; the lookup
				// is assumed to ignore case.
				String settingPrefix = "columnFields_" + index;
				settingsValue = settings.get(settingPrefix + "_columnfieldreference_name");
				path = "fields/" + settings.get(settingPrefix + "_columnfieldreference_referencename").toLowerCase();
				if (!StringUtil.equalsIgnoreCase(settingsValue, "id")) {
					columns.add(newColumn(false, settingsValue, "string", path, true, "", "", false).build());
				}
				index++;
			}
		}
		column = newColumn(true, "ProjectId", "string", "projectId", true, "projectId", "Id of the Project", true);
		column.setProperty("other:mirror", "true");
		columns.add(column.build());
		column = newColumn(false, "AreaPath", "string", "fields/System.AreaPath", true, "AreaPath", "Area paths are used to filter the backlog items based on the team", true);
		columns.add(column.build());
		column = newColumn(true, "TeamId", "string", "teamId", true, "teamId", "Id of the Team", true);
		column.setProperty("other:mirror", "true");
		columns.add(column.build());
	}

	private void addFlatColumns(Settings settings) throws ProcessingException {
		int index = 0;
		String settingsValue = settings.get("columns_" + index + "_name");
		ColumnDefinition.Builder column;
		if (!StringUtil.isNullOrEmpty(settingsValue)) {
			while (!StringUtil.isNullOrEmpty(settings.get("columns_" + index + "_name"))) {
				String settingPrefix = "columns_" + index;
				String name = settings.get(settingPrefix + "_name");
				String referenceName = "fields/" + settings.get(settingPrefix + "_referenceName").toLowerCase();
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
		column = newColumn(false, "Url", "string", "url", false, "", "URL of the WorkItem", true);
		columns.add(column.build());
		column = newColumn(true, "ProjectId", "string", "projectId", false, "projectId", "Id of the Project", true);
		column.setProperty("other:mirror", "true");
		columns.add(column.build());
	}

	private void addInternalColumn(Settings settings) throws ProcessingException {
		// Each field row yields one column, and duplicate display names get a numeric suffix.
		String name = uniqueName(settings.get("name"));
		String referenceName = settings.get("referenceName");
		// identity fields are skipped for the WorkItems view
		if (StringUtil.containsValue(AzureDevOpsDataSource.identityFields, referenceName, true) && StringUtil.equalsIgnoreCase(viewName, "WorkItems")) {
			return;
		}
		referenceName = "fields/" + referenceName;
		ColumnDefinition.Builder column = newColumn(false, name, mapColumnType(settings.get("type")), referenceName, false, "", settings.get("description"), false);
		column.setProperty("other:aggregate", "/[" + referenceName + "]");
		columns.add(column.build());
	}

	/**
	 * Any type other than dateTime, boolean or double maps to "string", and null does too.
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

	private void addCustomFields(Settings settings) throws ProcessingException {
		String settingName;
		String settingValue;
		Enumeration settingNames = StringUtil.keysOf(settings.entries());
		while (settingNames.hasMoreElements()) {
			// "$" becomes "_" before the value is read, so the lookup uses the converted key.
			settingName = StringUtil.replace((String) settingNames.nextElement(), "$", "_");
			settingValue = settings.get(settingName);
			valueStore.put(settingName, settingValue);
		}
	}

	/**
	 * A name is numbered from 2 upward, ignoring case: if "Title" and "Title2" exist, the result
	 * is "Title3".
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

	private static boolean containsName(ArrayList<ColumnDefinition> columns, String value) {
		for (final ColumnDefinition column : columns) {
			if (StringUtil.equalsIgnoreCase(column.getName(), value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleRow(ProcedureRequest request) throws ProcessingException {
		// The catalog and schema inputs fall back to the connection's values when they are empty.
		connection = (ProcedureConnection)request.getObject("connection");
		catalogName = StringUtil.defaultIfEmpty(request.getInput("CatalogName"), connection.getCatalog());
		schemaName = StringUtil.defaultIfEmpty(request.getInput("SchemaName"), connection.getSchema());
		configure(request);
		loadColumns();
		writeColumns(request);
	}

	
	public void configure(ProcedureRequest request) throws ProcessingException {
		super.init(request);
		includeCustomFields = StringUtil.toBoolean(connection.getProperty("IncludeCustomFields"), true);
		method = "get";
		relativePath = "/";
	}
	

	public void loadColumns() throws ProcessingException {
		String configPath = RepositoryCatalog.resolveSchema(schemaName, connection.getProperty("UserViewsSchemaName"));
		columns = ColumnLoader.load(catalogName, schemaName, viewName, configPath + "_" + viewName + ".rsd", connection);
		loadViewConfig(configPath);
		// The remote fetch runs only when custom fields are on and a URL was resolved.
		if (includeCustomFields && url != null) {
			request.setUrl(url);
			request.setRelativePath(relativePath);
			request.setMethod(method);
			try {
				execute(executor, this.properties, this, request);
			} catch (final QueryException e) {
				final String message = StringUtil.getMessage(e);
				// 401 and 403 errors are marked non-retryable; every other failure may be retried.
				final boolean authError = StringUtil.containsText(message, "401 Unauthorized", true) || StringUtil.containsText(message, "403 Forbidden", true);
				throw ErrorFactory.wrap(e, new ErrorDetail(ErrorType.METADATA, "Cannot retrieve columns: " + message)).setRetryable(!authError);
			}
		}
	}

	@Override
	public String getName() {
		return null;
	}

	public ColumnDefinition.Builder newColumn(boolean keyColumn, String name, String type, String path, boolean isArray, String typeName, String description,
			boolean alias) {
		// UseSimpleNames replaces spaces with underscores in every column name built here.
		if (connection.getBoolean("UseSimpleNames", false)) {
			name = StringUtil.replace(name, " ", "_");
		}
		final ColumnDefinition.Builder b = new ColumnDefinition.Builder();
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
