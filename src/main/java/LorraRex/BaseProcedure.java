/*
 * Serves as the shared base for the service's table and procedure handlers. createComponents wires
 * in a connector, a query and a response parser. initialize then works out the project and
 * repository a call targets and hands them to the query. appendAllFields and prepareBatchRequest
 * turn statement parameters or result rows into a JSON body, guided by column attributes such as
 * internalname, aggregate, isarray and pathparam. prepareBatchRequest also leaves the url, the
 * postdata setting and resultPath ready. Procedures go through sendParameters, which calls
 * initialize first and then relies on address and buildParameterBody.
 */
package LorraRex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base procedure class.
 */
public class BaseProcedure extends RestOperation
{
	/**
	 * System fields of Azure DevOps work items.
	 */
	public static final String[] identityFields = new String[] { "System.AssignedTo", "System.ChangedBy", "System.CreatedBy", "System.WorkItemType", "System.State", "System.CreatedDate", "System.ChangedDate" };
	
	/**
	 * The parameters used for paging response sets.
	 */
	public static final String[] pagingParameters = new String[] { "$top", "top", "$skip", "skip"};

	/**
	 * Cached by getApiVersion from the AzureDevOpsServiceAPI property on first use; it is kept
	 * without any -preview suffix.
	 */
	private String apiVersion;

	/**
	 * The query is created as an AzureDevOpsQuery, which later methods cast it to.
	 */
	@Override
	public void createComponents() throws ProcessingException
	{
		connector = new AzureDevOpsConnector();
		query = new AzureDevOpsQuery();
		responseParser = new ResponseParser();
	}

	@Override
	public void initialize(ProcedureRequest request) throws ProcessingException
	{
		// Error responses are read from these JSON paths, which are assigned before the base
		// initialization runs.
		errorMessagePaths = new String[]{ "/json/message" };
		errorCodePaths = new String[]{ "/json/errorCode" };
		
		super.initialize(request);
		
		// Non-empty CatalogName and SchemaName request parameters win over the connection's own
		// catalog and schema.
		String catalog = StringUtil.defaultIfEmpty(request.getParameter("CatalogName"), connection.getCatalog());
		String schema = StringUtil.defaultIfEmpty(request.getParameter("SchemaName"), connection.getSchema());
		String defaultCatalog;
		String userViewsSchema;
		String projectName;
		String repositoryName;

		defaultCatalog = connection.getProperty("CustomizedDefaultCatalogName");
		userViewsSchema = connection.getProperty("UserViewsSchemaName");

		// These are first guesses: the project comes from the catalog and the repository from the
		// schema, each checked against the configured default-catalog and user-views names.
		projectName = ProjectCatalogs.getProjectName(catalog, defaultCatalog);
		repositoryName = RepositoryCatalog.repositoryOrNull(schema, userViewsSchema);

		((AzureDevOpsQuery) query).setBaseUrl(settings.getValue("Organization"));

		if (command != null)
		{
			String targetProject = null;
						
			if (command.getStatement() != null)
			{
				// A non-empty ProjectId property on the statement overrides the catalog-derived
				// project.
				targetProject = MetadataHelper.getValue(command.getStatement().getProperties(), "ProjectId");
			}

			if (!StringUtil.isNullOrEmpty(targetProject))
			{
				projectName = targetProject;
			}

			if (supportsOperation(command.getOperation()))
			{
				// Tables in the Information schema need no project. Every other table must resolve
				// one, falling back to its own catalog and failing with a metadata error when that
				// also gives nothing.
				if (!StringUtil.isEqual(tableMeta.getSchema(), "Information"))
				{
					if (StringUtil.isNullOrEmpty(projectName))
					{
						projectName = ProjectCatalogs.getProjectName(tableMeta.getCatalog(), defaultCatalog);
	
						if (StringUtil.isNullOrEmpty(projectName))
						{
							throw ErrorFactory.create(new ErrorDetail(ErrorType.METADATA, "The catalog must be set to a project name in order to perform this operation."));
						}
					}
					
					// ProjectProperties needs a project id. A name that does not match the
					// lowercase 8-4-4-4-12 hex GUID shape is looked up in Information.Projects and
					// replaced by its Id. Single quotes are doubled so the name stays one SQL
					// string literal.
					if (StringUtil.isEqual(tableName, "ProjectProperties") && 
						!new RegexPattern("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(projectName))
					{						
						ResultRow[] projRows = 
							QueryRunner.executeQuery("SELECT [Id] FROM [CData].[Information].[Projects] WHERE Name = '" + projectName.replace("'", "''") + "'", connection);
						// An unknown project name gives no rows.
						if (projRows.length == 0)
							throw ErrorFactory.create(new ErrorDetail(ErrorType.METADATA, "The project " + projectName + " was not found."));
						projectName = projRows[0].getValue("id");
					}
				}

				// When the table's schema maps to a repository, the apiversion setting is pinned
				// to getApiVersion. A non-empty RepositoryId property then takes over from the
				// schema-derived repository.
				if (!StringUtil.isNullOrEmpty(RepositoryCatalog.repositoryOrNull(tableMeta.getSchema(), userViewsSchema)))
				{
					settings.setValue("apiversion", getApiVersion());
					
					targetProject = MetadataHelper.getValue(command.getStatement().getProperties(), "RepositoryId");

					if (!StringUtil.isNullOrEmpty(targetProject))
					{
						repositoryName = targetProject;
					}
					else
					{
						repositoryName = RepositoryCatalog.repositoryOrNull(tableMeta.getSchema(), userViewsSchema);
					}
				}
			}
			else if (command.isProcedureCall())
			{
				// For procedure calls, a project or repository that is still empty is taken from
				// the statement's table. Any exception here is swallowed, leaving the names as
				// they were.
				try
				{
					if (StringUtil.isNullOrEmpty(projectName))
					{
						projectName = ProjectCatalogs.getProjectName(command.getStatement().getTable().getCatalog(), defaultCatalog);
					}
					if (StringUtil.isNullOrEmpty(repositoryName))
					{
						repositoryName = RepositoryCatalog.repositoryOrNull(command.getStatement().getTable().getSchema(), userViewsSchema);
					}
				}
				catch (Exception ex)
				{
					// do nothing
				}
			}

			// A repository given by name rather than by GUID is swapped for the other:repositoryId
			// attribute of its metadata, which is looked up under projectName.
			if (!StringUtil.isNullOrEmpty(repositoryName) && !new RegexPattern("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(repositoryName))
			{
				repositoryName = MetadataHelper.getRepository(connection, projectName, repositoryName).getAttribute("other:repositoryId");
			}

		}

		((AzureDevOpsQuery) query).setProjectName(projectName);
		((AzureDevOpsQuery) query).setRepositoryName(repositoryName);
	}

	protected String buildRequestBody() throws ProcessingException
	{
		return appendAllFields(new JsonBuilder());
	}

	/**
	 * Append all fields from the request to the JSON object.
	 * 
	 * @param jsonObject The JSON object to use.
	 * 
	 * @return The resulting object.
	 */
	protected String appendAllFields(JsonBuilder jsonObject) throws ProcessingException
	{
		// Expects columns to hold metadata for every parameter name.
		ParameterList<ParameterName> parameters = command.getStatement().getParameters();

		ColumnMeta meta;

		for (ParameterName parameter : parameters)
		{
			String columnName = parameter.getName();
			String value = MetadataHelper.getParameterValue(parameters, columnName);

			meta = columns.get(columnName);
			
			// A value ending in #Temp names a temp table whose rows become nested JSON instead of
			// a scalar.
			if (StringUtil.endsWith(value, "#Temp", true))
			{
				try
				{
					ResultRow[] tempRows = TempTableReader.readRows(connection.getTempTableStore(),
							value, columnName, "", false, true);

					if( tempRows.length != 0 )
					{
						// Without an other:childtable attribute, the rows are flattened under the
						// column's internal name.
						if (StringUtil.isNullOrEmpty(meta.getAttribute("other:childtable")))
						{
							appendChildFields(jsonObject, tempRows, meta.getAttribute("other:internalname"));
						}
						else
						{
							// With a child table, each temp row becomes one array element under
							// the column's filter name, typed by the child table's column
							// metadata.
							ColumnMetaMap childColumns = MetadataHelper.getColumns(connection, 
									meta.getCatalog(),
									meta.getSchema(),
									meta.getAttribute("other:childtable"));

							int i = 0;

							for (ResultRow tempRow : tempRows)
							{
								for (String key : tempRow.getKeys())
								{
									if (!StringUtil.isNullOrEmpty(tempRow.getValue(key)))
									{
										ColumnMeta childMeta = childColumns.get(key);
										// Empty cells are skipped. For example, filtername
										// relations, row 1 and child internal name url give
										// /json/relations[1]/url.
										String fieldName = meta.getAttribute("other:filtername") + "[" + i + "]" + "/" + childMeta.getAttribute("other:internalname");

										// No aggregate attribute gives a value typed from the SQL
										// type; isarray false gives an untyped put; anything else
										// wraps the value in brackets as an array.
										if (StringUtil.isNullOrEmpty(childMeta.getAttribute("other:aggregate")))
										{
											jsonObject.put("/json/" + fieldName, tempRow.getValue(key), MetadataHelper.toJsonType(childColumns.getDataType(key), ValueType.STRING)); 
										}
										else if (StringUtil.isEqual("false", childMeta.getAttribute("other:isarray")))
										{
											jsonObject.put("/json/" + fieldName, tempRow.getValue(key)); 
										}
										else
										{
											jsonObject.put("/json/" + fieldName, "[" + tempRow.getValue(key) + "]", ValueType.ARRAY);
										}
									}
								}
							// i counts every temp row, even rows whose cells were all empty, so
							// element indexes follow row order.
							i++;
							}
						}
					}
				}
				catch (Exception ex)
				{
					// Any failure reading or mapping the temp table is rethrown through
					// ErrorFactory.wrap.
					throw ErrorFactory.wrap(ex);
				}
			}
			else 
			{
				//Test if column is read only
				if (!meta.isReadOnly() && 
						(!StringUtil.toBoolean(meta.getAttribute("other:pathparam"), false) || StringUtil.toBoolean(meta.getAttribute("other:requiredinrequestbody"), false)))
				{
					
					// Read-only columns and path parameters are left out unless
					// other:requiredinrequestbody is true. The name is other:internalname, else
					// the lower-cased column name, and other:insertName beats both, so a plain
					// Title column lands at /json/title.
					String fieldName = !StringUtil.isNullOrEmpty(meta.getAttribute("other:internalname")) ? meta.getAttribute("other:internalname") : columnName.toLowerCase();
					
					if (!StringUtil.isNullOrEmpty(meta.getAttribute("other:insertName"))) 
					{
						fieldName = meta.getAttribute("other:insertName");
					}

					if (StringUtil.isNullOrEmpty(meta.getAttribute("other:aggregate")))
					{
						jsonObject.put("/json/" + fieldName, value, MetadataHelper.toJsonType(meta.getDataType(), ValueType.STRING)); 
					}
					else if (StringUtil.isEqual("false", meta.getAttribute("other:isarray")))
					{
						jsonObject.put("/json/" + fieldName, value);
					}
					else
					{
						// The value text goes between brackets as it is, so 1,2 becomes the array
						// [1,2].
						jsonObject.put("/json/" + fieldName, "[" + value + "]", ValueType.ARRAY);
					}
				}
			}
		}
		
		return jsonObject.toString();
	}

	/**
	 * Navigate the temp table, appending all the child fields.
	 * 
	 * @param jsonObject   The JSON object to append to.
	 * @param childRows    The rows for the object we are adding.
	 * @param internalName The internal name of the field we should use.
	 * 
	 * @return The updated JSON object.
	 * 
	 * @throws ProcessingException
	 */
	private static JsonBuilder appendChildFields(JsonBuilder jsonObject,
			ResultRow[] childRows,
			String internalName)
					throws ProcessingException
					{
		for (ResultRow row : childRows)
		{
			for (String key : row.getKeys())
			{
				// Every cell is written as a string, and dots in a key become path separators: key
				// fields.Title under internal name item lands at /json/item/fields/Title.
				String formattedKey = StringUtil.replace(key, ".", "/");

				jsonObject.put("/json/" + internalName + "/" + formattedKey, row.getValue(key), ValueType.STRING);
			}
		}

		return jsonObject;
					}

	/**
	 * Builds the JSON body from the input parameters of the procedure.
	 */
	protected String buildParameterBody(ProcedureRequest request,
			ProcedureMeta procedureMeta) throws ProcessingException
			{
		// Only input parameters that are not path parameters and have a non-empty value reach the
		// body. Unlike appendAllFields, aggregate and isarray are read as booleans, and aggregate
		// takes precedence.
		JsonBuilder jsonObject = new JsonBuilder();

		for (ColumnMeta parameter : procedureMeta.getParameters())
		{
			// should only be setting input parameters
			if (parameter.getDirection() == 1)
			{
				if (!StringUtil.toBoolean(parameter.getAttribute("other:pathparam"), false))
				{
					String value = request.getParameter(parameter.getName());

					if (!StringUtil.isNullOrEmpty(value))
					{
						String fieldName = parameter.getAttribute("other:internalname");

						if (StringUtil.toBoolean(parameter.getAttribute("other:aggregate"), false))
						{
							jsonObject.put("/json/" + fieldName, value); 
						}
						else if (StringUtil.toBoolean(parameter.getAttribute("other:isarray"), false))
						{
							jsonObject.put("/json/" + fieldName, "[" + value + "]", ValueType.ARRAY);
						}
						else
						{
							// Otherwise the SQL type picks the JSON type, with string as the
							// fallback.
							jsonObject.put("/json/" + fieldName, value, MetadataHelper.toJsonType(parameter.getDataType(), ValueType.STRING)); 
						}
					}
				}
			}
		}

		return jsonObject.toString();
			}

	/**
	 * Runs a procedure as one request: its inputs (buildParameterBody) sent with the method to the
	 * path under the organization (the url setting, else the service host), {Name} in the path
	 * filled from the input Name; the answer is the procedure's row, each output from its internal name.
	 */
	protected void sendParameters(ProcedureRequest request, String method, String path) throws ProcessingException
	{
		// initialize runs first so the query and settings are prepared before the address is
		// built.
		initialize(request);
		this.method = method;
		// For example, path {Name}/_apis/x with organization org and no url setting gives
		// host/org/, then the filled path, then ?api-version=7.1 when the property is empty.
		httpRequest.setUrl(address(request, "https://dev.azure.com", path) + "?api-version=" + getApiVersion());
		// The procedure parameter holds the definition that ProcedureParser turns into parameter
		// metadata, used both for the body and for the outputs.
		ColumnMeta[] parameters = ProcedureParser.parse(request, request.getParameter("procedure"));
		httpRequest.setBody(buildParameterBody(request, new ProcedureMeta(Arrays.asList(parameters))));
		httpRequest.setResultPath("/json");
		for (ResultRow row : executeRequest(responseParser, settings, httpRequest))
		{
			request.getRow().copyFrom(row);
			// Parameters of type 3 receive the response row's value found under their
			// other:internalname.
			for (ColumnMeta output : parameters)
			{
				if (output.getType() == 3)
					request.setOutput(output.getName(), row.getValue(output.getAttribute("other:internalname")));
			}
			// pushRow emits the filled row before the next response row is copied in.
			request.pushRow();
		}
	}

	/**
	 * The address of a path under the organization: the url setting, else the host, then the
	 * organization and the path, each {Name} in it filled from the input Name.
	 */
	protected String address(ProcedureRequest request, String host, String path) throws ProcessingException
	{
		// Each {Word} placeholder is replaced by the URL-encoded request parameter of that name.
		// Any + in the encoded text becomes %20, so a space encoded as + is sent as %20.
		Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(path);
		StringBuffer address = new StringBuffer();
		while (m.find())
		{
			m.appendReplacement(address, StringUtil.urlEncode(request.getParameter(m.group(1))).replace("+", "%20"));
		}
		m.appendTail(address);
		// A non-empty url setting replaces the host, and the organization is URL-encoded as one
		// segment.
		return StringUtil.defaultIfEmpty(settings.getValue("url"), host) + "/" + StringUtil.urlEncode(settings.getValue("Organization")) + "/" + address;
	}

	/**
	 * Turns the rows of newData into data[i]/field entries and collects filter values for the URL
	 * path.
	 */
	protected void prepareBatchRequest(SelectStatement newData) throws ProcessingException
	{
		JsonBuilder jsonObject = new JsonBuilder();
		
		ColumnBinding binding;
		String[] pkColumns;
		
		// An INSERT takes its path template from other:insert; anything else is treated as an
		// UPDATE using other:update. Each template is split on semicolons.
		if (command.getInsert() != null)
		{
			InsertCommand insertCommand = command.getInsert();
			
			binding = new ColumnBinding(newData, insertCommand.getColumns(), insertCommand.getColumns(), insertCommand.getColumns(), connection);
			pkColumns = StringUtil.split(tableMeta.getAttribute("other:insert"), ";");
		}
		else
		{
			UpdateStatement updateStmt = command.getUpdate();
			
			binding = new ColumnBinding(newData, updateStmt.getColumns(), updateStmt.getColumns(), updateStmt.getColumns(), connection);
			pkColumns = StringUtil.split(tableMeta.getAttribute("other:update"), ";");
		}

		String[] columnNames = binding.columnNames;
		ColumnMeta[] metadata = binding.columns;

		String value;
		String filterName;

		Hashtable filters = new Hashtable();
		int i = 0;
		// The first row fills data[0], the second data[1], and so on.
		while (newData.next())
		{
			for (int pos = 0; pos < columnNames.length; pos++)
			{
				ColumnMeta meta = metadata[pos];
				value = newData.getString(newData.getColumnIndex(columnNames[pos]));

				// Empty and null cells write nothing and add no filter.
				if (!StringUtil.isNullOrEmpty(value))
				{
					//Test if column is read only
					if (!meta.isReadOnly() &&
							(!StringUtil.toBoolean(meta.getAttribute("other:pathparam"), false) || StringUtil.toBoolean(meta.getAttribute("other:requiredinrequestbody"), false)))
					{
						String fieldName = !StringUtil.isNullOrEmpty(meta.getAttribute("other:internalname")) ? meta.getAttribute("other:internalname") : StringUtil.normalizeName(metadata[pos].getName());

						// Unlike appendAllFields, any aggregate column is sent as an array here,
						// whatever isarray says.
						if (StringUtil.isNullOrEmpty(meta.getAttribute("other:aggregate")))
						{
							jsonObject.put("data[" + i + "]/" + fieldName, value, MetadataHelper.toJsonType(meta.getDataType(), ValueType.STRING)); 
						}
						else
						{
							jsonObject.put("data[" + i + "]/" + fieldName, "[" + value + "]", ValueType.ARRAY);
						}
					}
					// Only the first value seen for a filter name is kept, so later rows cannot
					// change the path.
					filterName = !StringUtil.isNullOrEmpty(meta.getAttribute("other:filtername")) ? meta.getAttribute("other:filtername") : StringUtil.normalizeName(metadata[pos].getName());

					if (!filters.containsKey(filterName))
					{
						filters.put(filterName, new Filter(meta.getName(), value, ComparisonOperator.EQUAL, null));
					}
				}
			}
			i++;
		}
		
		// The url setting plus / replaces the table's other:baseUrl. Then come the query's base
		// url, the path UrlBuilder builds from the filters and key columns, and the api version.
		url = (StringUtil.isNullOrEmpty(settings.getValue("url")) ?
			tableMeta.getAttribute("other:baseUrl") : settings.getValue("url") + "/" ) +
			((AzureDevOpsQuery) query).getBaseUrl() + "/" +
			UrlBuilder.buildPath(filters, pkColumns, true, false, false, false, connection) +
			"?api-version=" + ((AzureDevOpsQuery) query).resolveApiVersion();
		
		// The body travels through the postdata setting, and results are read from /json/value.
		settings.setValue("postdata", jsonObject.toString());
		resultPath = "/json/value";
	}

	/**
	 * An INSERT that gives a placeholder of the table's insert address a value is addressed by its
	 * values, as prepareBatchRequest fills them in.
	 */
	@Override
	protected String insertAddress() throws ProcessingException
	{
		// Each inserted column is copied into a one-row table as a VARCHAR of length 2000, the
		// shape prepareBatchRequest reads.
		ValueStore row = new ValueStore();
		ArrayList<ColumnMeta> given = new ArrayList<ColumnMeta>();
		boolean addressed = false;
		for (ColumnReference c : command.getInsert().getColumns())
		{
			String value = MetadataHelper.getParameterValue(command.getStatement().getParameters(), c.getColumnName());
			row.setValue(c.getColumnName(), value);
			given.add(new ColumnMeta(tableName, tableName, c.getColumnName(), c.getColumnName(), Types.VARCHAR, 2000));
			// Becomes true only if a column with a non-null value appears as {Column} in
			// other:insert. For example, projects/{ProjectId}/items qualifies when ProjectId is
			// given.
			addressed |= value != null && StringUtil.contains(StringUtil.defaultIfEmpty(tableMeta.getAttribute("other:insert"), ""), "{" + c.getColumnName() + "}", true);
		}
		if (!addressed)
			return null;
		// prepareBatchRequest also sets postdata and resultPath; only url is returned.
		prepareBatchRequest(new ResultTable(given.toArray(new ColumnMeta[0]), List.of((ResultRow) row), -1));
		return url;
	}

	protected void addResultRow(ResultRow batchRow, Vector<ResultRow> rows) throws ProcessingException
	{
		ResultRow resultRow = RowFactory.newRow();
		
		// A batch row with an id counts as a success. A row without one is reported as a failure
		// with its errorcode and message.
		if (!StringUtil.isNullOrEmpty(batchRow.getValue("id")))
		{
			resultRow.setValue("id", batchRow.getValue("id"));
			resultRow.setValue("success", "true");
		}
		else
		{
			resultRow.setValue("success", "false");
			resultRow.setValue("ErrorStatusCode", batchRow.getValue("errorcode"));
			resultRow.setValue("ErrorMessage", batchRow.getValue("message"));
		}
		
		rows.add(resultRow);
	}
	
	@Override
	public void loadMetadata() throws ProcessingException
	{
		String catalog = command.getStatement().getTable().getCatalog();
		String schema = command.getStatement().getTable().getSchema();

		tableMeta = MetadataHelper.getTableMeta(connection, catalog, schema, tableName, true, false);

		query.setTableMeta(tableMeta);
		// Columns are fetched with the catalog and schema recorded in tableMeta, not the
		// statement's own.
		columns = MetadataHelper.getColumns(connection, tableMeta.getCatalog(), tableMeta.getSchema(), tableName);
		if( query != null )
		{
			query.setStatement(command.getStatement());
			query.setColumns(columns);
			query.setOptions(command.getStatement().getOptions());
			query.setOperation(command.getOperation());
			query.setConnection(connection);
			((AzureDevOpsQuery) query).setApiVersion(connection.getProperty("AzureDevOpsServiceAPI"));
		}
	}

	/**
	 * Adds the api-version parameter, which every request needs.
	 */
	@Override
	protected String withVersion(String address) throws ProcessingException
	{
		// For example, a/b becomes a/b?api-version=V, and a/b?x=1 becomes a/b?x=1&api-version=V.
		return address + (address.contains("?") ? "&" : "?") + "api-version=" + ((AzureDevOpsQuery) query).resolveApiVersion();
	}

	/**
	 * Get the specific Azure DevOps API version.
	 * 
	 * @return The API version to use.
	 */
	public String getApiVersion()
	{
		// The property is read once and cached, and an empty property gives 7.1. Without a
		// connection the field stays unset and null is returned.
		if (StringUtil.isNullOrEmpty(apiVersion) && connection != null)
		{
			apiVersion = StringUtil.defaultIfEmpty(connection.getProperty("AzureDevOpsServiceAPI"), "7.1");
		}
		// 7.2 comes back as 7.2-preview on every call, while the cached field keeps the bare 7.2.
		if (StringUtil.isEqual(apiVersion, "7.2"))
		{
			return apiVersion + "-preview";
		}
		return apiVersion;
	}

	@Override
	public boolean supportsOperation(OperationType operation)
	{
		// Only these operations take the table path in initialize; procedure calls fall to its
		// else branch.
		return (operation == OperationType.SELECT || operation == OperationType.INSERT || operation == OperationType.UPDATE || operation == OperationType.DELETE || operation == OperationType.GETDELETED);
	}

	@Override
	protected void releaseResources()
	{
	}

	public void addAuthorizationHeader(HttpRequest headers) throws ProcessingException
	{
		if (!StringUtil.isNullOrEmpty(settings.getValue("token")))
		{
			headers.setAuthorization("Bearer " + settings.getValue("token"));
		}
	}

	public ResultRow[] fetchMetadata() throws ProcessingException
	{
		// Uses url, resultPath and requestOptions as they stand, so those must be set before this
		// is called.
		httpRequest.setUrl(url);
		httpRequest.setResultPath(resultPath);
		httpRequest.setOptions(requestOptions);
		ResultRow[] rows = null;

		try
		{
			rows = executeRequest(responseParser, settings, httpRequest);
		}
		catch (ProcessingException ex)
		{
			String message = StringUtil.describe(ex);
			// Failures mentioning 401 Unauthorized or 403 Forbidden are marked not retryable; any
			// other failure is marked retryable.
			boolean transientError = !StringUtil.contains(message,
					"401 Unauthorized", true) &&
					!StringUtil.contains(message, "403 Forbidden", true);
			throw ErrorFactory.wrapWithDetail(ex, new ErrorDetail(ErrorType.METADATA, "Cannot retrieve metadata" + (": " + message))).setRetryable(transientError);
		}

		return rows;
	}

}
