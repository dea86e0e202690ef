package LorraRex;

/**
* Build Definitions
*/
public class BuildDefinitionSource extends JsonRestSource
{

	@Override
	public void execute() throws ProviderException
	{
		// The query must be prepared before its base URL, resource path and API version are read
		// below.
		query.prepare();
		// A configured "url" setting takes precedence and gets a trailing slash; otherwise the
		// "other:baseUrl" option is used as is.
		UrlBuilder __url = new UrlBuilder(
			( StringUtil.isEmpty( settings.get("url") ) ? options.get( "other:baseUrl" ) : settings.get("url") + "/" ) 
			+ ((AzureDevOpsQuery)query).getBaseUrl() + "/"
				+ query.getResourcePath() );

		__url.addQueryParameter("api-version", ((AzureDevOpsQuery)query).resolveApiVersion());
		
		requestUrl = __url.toString();
		
		// Handle filtering for git branches
		if ( StringUtil.textEquals(queryType, "gitbranches") ) {
			String name = ProcedureParser.findValue( (SqlExpression)( context
				.getWhere()
				.getCondition()), "name" );
			
			// Branch names may arrive fully qualified; "refs/heads/main" is sent as "heads/main".
			// The prefix test ignores case.
			if ( StringUtil.startsWith(name, "refs/", true)) {
				name = name.substring(5);
			}
			
			// Appended with "&" because the api-version parameter is always present already.
			requestUrl += "&filter="+name;
		}
		
		if ( !StringUtil.isEmpty( options.get("requesttype") )) {
			requestType = options.get("requesttype");
		}

		String rawJson;

		// Build definitions come from a local table lookup instead of a new REST request.
		if (StringUtil.textEquals(queryType, "BuildDefinitions")) {
			rawJson = buildDefinitionJson();
		} else {
			rawJson = requestJson();
		}

		output.write(rawJson);
	}
	
	@Override
	public void executeOperation(Operation op) throws ProviderException {
		runOperation(op);
	}

	@Override
	public void addRow(Settings row) throws ProviderException {
		rows.add(row);
	}

	@Override
	public void emitRow(Settings row) throws ProviderException {
		writeRow( row, name );
	}

	/**
	 * Looks up the build definition row by its id and returns its non-empty columns as JSON.
	 */
	private String buildDefinitionJson()
		throws ProviderException
	{
		// The table name is qualified with the catalog and schema from the options, each
		// bracketed.
		String table = "[" + options.getCatalog() + "].[" + options.getSchema() + "].BuildDefinitions";
		String definitionId = ProcedureParser.findValue(
				( SqlExpression )( context.getWhere().getCondition() ), "id" );

		// Parsing the id as a long keeps only a number in the SQL text; an id that is not numeric
		// throws NumberFormatException.
		String sql = "Select * from " + table + " where Id=" + Long.parseLong( definitionId.trim() );
		Settings[] defs = SqlRunner.query( sql, parameters );
		JsonBuilder json = new JsonBuilder();

		for ( ColumnMeta cm: columns.getColumns()) 
		{
			// Only the first matching row is read; an empty result throws
			// ArrayIndexOutOfBoundsException.
			String v = defs[0].getValue( cm.getName() );
			if ( ! StringUtil.isEmpty( v ) ) {
				// The JSON key is the column's internal name when one is set, otherwise the
				// lower-cased column name.
				String k = ! StringUtil.isEmpty( cm.getOption( "other:internalname" )) ? 
					cm.getOption( "other:internalname" ) : 
					cm.getName().toLowerCase();

				// Plain columns are written with a flag marking DATETIME values; aggregate columns
				// are written without it.
				if ( StringUtil.isEmpty( cm.getOption("other:aggregate")) ) 
					json.put( "/json/" + k, v, 
						ProcedureParser.isType( cm.getDataType(), DataType.DATETIME ));
				else 
					json.put( "/json/" + k, v );
			} 
		}
		return toJsonText( json );
	}

}
