/*
 * Serves build-definition queries against a REST endpoint, and for updates extends the column
 * metadata from the stored definition row. execute assembles the request URL from settings, query
 * and table metadata, adds a branch filter for git-branch queries, and writes JSON to the output:
 * for BuildDefinitions it builds that JSON locally from the BuildDefinitions table, otherwise it
 * takes it from requestJson. loadMetadata must run before buildDefinitionJson for updates, because
 * the columns it adds, with their internalname and aggregate attributes, decide where and how each
 * stored value is written into the JSON.
 */
package LorraRex;

import java.sql.Types;

/**
* Build Definitions
*/
public class BuildDefinitionSource extends QueryHandler
{

	/**
	 * initQuery runs first so that query and settings are ready before the URL is built from them.
	 */
	@Override
	public void execute() throws ProcessingException
	{
		initQuery();
		// A configured url gets a trailing slash, while the other:baseUrl attribute is used
		// exactly as stored; the query's base path, a slash and fetchResponse follow in either
		// case.
		UrlBuilder __url = new UrlBuilder(
			( StringUtil.isNullOrEmpty( settings.getValue("url") ) ? tableMeta.getAttribute( "other:baseUrl" ) : settings.getValue("url") + "/" ) 
			+ ((AzureDevOpsQuery)query).getBaseUrl() + "/"
				+ query.fetchResponse() );

		// The api-version parameter is always added here, which is why the branch filter further
		// down can be appended with "&".
		__url.addQueryParameter("api-version", ((AzureDevOpsQuery)query).resolveApiVersion());
		
		url = __url.toString();
		
		// Handle filtering for git branches
		if ( StringUtil.equalsIgnoreCase(queryType, "gitbranches") ) {
			// The branch name comes from the name condition in the statement's WHERE clause, for
			// example name = 'refs/heads/main'.
			String name = ProcedureParser.findValue( (SqlExpression)( command.getStatement()
				.getWhere()
				.getCondition()), "name" );
			
			// A leading "refs/" is removed, so "refs/heads/main" becomes "heads/main" before it is
			// used as the filter value.
			if ( StringUtil.startsWith(name, "refs/", true)) {
				name = name.substring(5);
			}
			
			// Appended with "&" because the api-version parameter is always present already; no
			// name, no filter.
			url += name == null ? "" : "&filter="+name;
		}
		
		// A non-empty requesttype attribute on the table overrides the HTTP method; otherwise the
		// inherited method is left unchanged.
		if ( !StringUtil.isNullOrEmpty( tableMeta.getAttribute("requesttype") )) {
			method = tableMeta.getAttribute("requesttype");
		}

		String rawJson;

		// BuildDefinitions is answered from the stored table rather than by a request, so an
		// update can be sent as the whole definition.
		if (StringUtil.equalsIgnoreCase(queryType, "BuildDefinitions")) {
			rawJson = buildDefinitionJson();
		} else {
			rawJson = requestJson();
		}

		output.write(rawJson);
	}
	
	@Override
	public void executeOperation(Operation op) throws ProcessingException {
		runOperation(op);
	}

	@Override
	public void addRow(ResultRow row) throws ProcessingException {
		rows.add(row);
	}

	@Override
	public void emitRow(ResultRow row) throws ProcessingException {
		writeRow( row, name );
	}

	/**
	 * Looks up the build definition row by its id and returns its non-empty columns as JSON.
	 */
	private String buildDefinitionJson()
		throws ProcessingException
	{
		// The table name is qualified with the table's own catalog and schema in bracket form.
		String table = "[" + tableMeta.getCatalog() + "].[" + tableMeta.getSchema() + "].BuildDefinitions";
		String definitionId = ProcedureParser.findValue(
				command.getStatement().getWhere().getCondition(), "id" );

		// The id is trimmed and parsed as a long before it is put into the SQL, so a non-numeric
		// id fails with NumberFormatException instead of reaching the query.
		String sql = "Select * from " + table + " where Id=" + Long.parseLong( definitionId.trim() );
		ResultRow[] definitions = QueryRunner.executeQuery( sql, connection );
		JsonBuilder json = new JsonBuilder();

		// Only the first returned row is read, and columns whose value is null or empty are left
		// out of the JSON.
		for ( ColumnMeta column: columns.getColumns()) 
		{
			String value = definitions[0].getValue( column.getName() );
			if ( ! StringUtil.isNullOrEmpty( value ) ) {
				// The JSON field name is the internalname attribute if one is set, for example
				// repository/id; otherwise it is the lower-cased column name.
				String fieldName = ! StringUtil.isNullOrEmpty( column.getAttribute( "other:internalname" )) ? 
					column.getAttribute( "other:internalname" ) : 
					column.getName().toLowerCase();

				// Values without the aggregate attribute are typed, as DATETIME for TIMESTAMP
				// columns and as STRING for all others; aggregate values are put without a type.
				if ( StringUtil.isNullOrEmpty( column.getAttribute("other:aggregate")) ) 
					json.put( "/json/" + fieldName, value, 
						column.getDataType() == Types.TIMESTAMP ? ValueType.DATETIME : ValueType.STRING );
				else 
					json.put( "/json/" + fieldName, value );
			} 
		}
		return json.toString();
	}

	/**
	 * An update replaces the whole definition, so its columns are those of the stored definition,
	 * each written at its JSON path (repository_id at repository/id).
	 */
	@Override
	public void loadMetadata() throws ProcessingException
	{
		// The base metadata is loaded for every operation, and extra columns are added only for an
		// UPDATE.
		super.loadMetadata();
		if (command.getOperation() == OperationType.UPDATE)
		{
			// The stored definition is selected by the id from the WHERE clause, passed as a
			// parameter, and only the first row is used.
			ResultRow stored = QueryRunner.executeQuery("Select * from [" + tableMeta.getCatalog() + "].[" + tableMeta.getSchema()
					+ "].BuildDefinitions where Id=?", connection, Long.parseLong(ProcedureParser.findValue(command.getStatement().getWhereClause(), "id").trim()))[0];
			for (String key : stored.getKeys())
			{
				// A null value is treated as empty so that the startsWith checks below cannot
				// fail.
				String value = StringUtil.defaultIfEmpty(stored.getValue(key), "");
				// Columns that already exist keep their metadata, and only keys the table lacks
				// are added.
				if (columns.get(key) == null)
				{
					// Underscores become slashes in the JSON path, so repository_id is written at
					// repository/id; values beginning with "[" or "{" are marked aggregate.
					columns.add(new ColumnMeta.Builder().setName(key).setProperty("other:internalname", key.replace('_', '/'))
							.setProperty("other:aggregate", value.startsWith("[") || value.startsWith("{") ? "true" : null).build());
				}
			}
		}
	}

}
