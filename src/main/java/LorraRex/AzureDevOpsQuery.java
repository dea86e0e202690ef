package LorraRex;

import java.util.Enumeration;

/**
 * Translates a parsed statement into an Azure DevOps REST URI by collecting query parameters in
 * filters; SELECT errors are kept for getLastErrorMessage while other commands throw.
 */
public class AzureDevOpsQuery extends QueryBuilder
{

	private String baseUrl;
	private String[] queryParts;
	private String projectName;
	private String repositoryName;
	private Exception lastException;
	private String apiVersion;
	private boolean idsMissing = false;
	private QueryException deferredError;

	@Override
	public String fetchResponse() throws QueryException
	{

		if (commandType == CommandType.SELECT)
		{
			// Each command type reads its URI templates from a semicolon-separated property;
			// SELECT also gets paging, scope, version and table-specific parameters.
			queryParts = Util.split(context.getProperty("other:get"), ";");
			prepareFilters();
		} else
		{

			// DELETE falls back to the update templates when other:delete is empty, because the
			// else branch picks update for every non-INSERT command.
			if (commandType == CommandType.DELETE && !Util.isEmpty(context.getProperty("other:delete")))
				queryParts = Util.split(context.getProperty("other:delete"), ";");
			else
				queryParts = (commandType == CommandType.INSERT ? Util.split(context.getProperty("other:insert"), ";") : Util.split(context.getProperty("other:update"), ";"));
			addScopeFilters();
		}

		String uri = null;

		try
		{
			uri = buildUri(filters, queryParts, true, false, false, commandType == CommandType.SELECT,
					false, false, true, true, fullScan);
			uri = replaceExtraQuestionMark(uri);
		} catch (QueryException what)
		{
			// A failed SELECT returns a null URI and keeps the exception; INSERT, UPDATE and
			// DELETE propagate it.
			if (commandType == CommandType.SELECT)
				lastException = what;
			else
			{
				throw what;
			}
		}
		return uri;
	}

	private void prepareFilters() throws QueryException
	{

		String skip = "$skip";
		String top = "$top";

		// These three tables take paging parameters without the leading dollar sign.
		if ((Util.equalsText(tableName, "CommitChanges")) || (Util.equalsText(tableName, "ReleaseApprovals")) ||
				(Util.equalsText(tableName, "Users")))
		{
			skip = "skip";
			top = "top";
		}

		// A value rejected earlier in addFilterCondition is raised here, once the SELECT URI is
		// being built.
		if (deferredError != null) throw deferredError;

		if (Util.toBoolean(context.getProperty("other:supportsOffset"), false))
		{
			filters.put(top, new Filter(top, Util.intToText(limit), Operator.EQUAL, new Column(tableName, tableName, top, top, 12, 2000)));
			filters.put(skip, new Filter(skip, offset, Operator.EQUAL, new Column(tableName, tableName, skip, skip, 12, 2000)));
		} else if (Util.toBoolean(context.getProperty("other:supportsToken"), false))
		{

			// The empty statement is intentional: these token-paged tables get no top parameter at
			// all.
			if ((Util.equalsText(tableName, "GitBranches") && filters.containsKey("includeMyBranches")) ||
					(Util.equalsText(tableName, "AuditLogEntries")) ||
					(Util.equalsText(tableName, "TestVariables")) ||
					(Util.equalsText(tableName, "TestPlans")) ||
					(Util.equalsText(tableName, "TestConfigurations")) ||
					(Util.equalsText(tableName, "Groups")) ||
					(Util.equalsText(tableName, "Pipelines")) ||
					(Util.equalsText(tableName, "GroupMembers"))
			) ;
			else
			{
				//WorkItemComments is limited to a top of 200
				if (Util.equalsText(tableName, "WorkItemComments") &&
						limit > 200)
					limit = 200;
				// For WorkItemComments limit has been capped, e.g. a requested 500 is sent as 200.
				filters.put(top, new Filter(top, Util.intToText(limit), Operator.EQUAL, new Column(tableName, tableName, top, top, 12, 2000)));
			}

		} else if (Util.equalsText(tableName, "ReleaseChanges") &&
				((ServiceConnection) parent).getMaxResults() > 0)
			filters.put(top, new Filter(top, Util.intToText(((ServiceConnection) parent).getMaxResults()), Operator.EQUAL, new Column(tableName, tableName, top, top, 12, 2000)));

		/*The projectId scope filter is not added for Information endpoints*/

		if (!Util.equalsText(context.getEndpointType(), "Information"))
		{
			Column projectIdCol = columns.getColumn("projectId");

			// An explicit projectId filter from the WHERE clause wins over the connection's
			// project name.
			if (!filters.containsKey("projectId"))
				filters.put("projectId", new Filter("projectId", projectName, Operator.EQUAL, projectIdCol));
		}

		if (!Util.isEmpty(EndpointHelper.getRepositoryScope(context.getEndpointType(), null)))
		{
			Column repositoryIdCol = columns.getColumn("repositoryId");

			if (!filters.containsKey("repositoryId"))
				filters.put("repositoryId", new Filter("repositoryId", repositoryName, Operator.EQUAL, repositoryIdCol));
		}

		// WorkItemsHistory is the only table sent without an api-version parameter.
		if (!Util.equalsText(tableName, "WorkItemsHistory"))
		{
			String apiVer = resolveApiVersion();
			filters.put("api-version", new Filter("api-version", apiVer, Operator.EQUAL, null));
		}

		//add expand filter = relations for workitemrelations table
		if ((Util.equalsText(tableName, "WorkItemRelations"))
				|| ((Util.equalsText(tableName, "WorkItems") && !filters.containsKey("$expand"))))
		{
			// For WorkItems this runs only when no $expand was given, so a user value is kept.
			filters.put("$expand", new Filter("$expand", "relations", Operator.EQUAL, null));
			//if the ids filter is missing or has no column, set the idsMissing flag
			if (filters.get("ids") == null || filters.get("ids").getColumn() == null)
				idsMissing = true;
		}

		//add queryOrder filter
		if (Util.equalsText(tableName, "BuildDefinitions"))
		{
			if (!filters.containsKey("queryOrder"))
				filters.put("queryOrder", new Filter("queryOrder", "definitionNameAscending", Operator.EQUAL, null));
			//ignore revision filter if definitionIds is not present
			if (filters.containsKey("revision") &&
					!filters.containsKey("definitionIds"))
				filters.remove("revision");
		}

		if (Util.equalsText(tableName, "PullRequests"))
		{
			if (!filters.containsKey("searchCriteria.status"))
				filters.put("searchCriteria.status", new Filter("searchCriteria.status", "all", Operator.EQUAL, null));

			if (filters.containsKey("searchCriteria.minTime"))
			{
				// Assumes the minTime filter carries a column; a CreationDate bound selects the
				// Created range, any other column Closed.
				if (Util.equalsText(filters.get("searchCriteria.minTime").getColumn().getName(), "CreationDate"))
					filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
							"Created", Operator.EQUAL, null));
				else
					filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
							"Closed", Operator.EQUAL, null));
			} else if (filters.containsKey("searchCriteria.maxTime"))
			{
				if (Util.equalsText(filters.get("searchCriteria.maxTime").getColumn().getName(), "CreationDate"))
					filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
							"Created", Operator.EQUAL, null));
				else
					filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
							"Closed", Operator.EQUAL, null));
			}
		}

		// Overwrites any $expand set above, so these tables always expand fields.
		if ((Util.equalsText(tableName, "WorkItemsFields") || Util.equalsText(tableName, "WorkItemRevisionFields")))
		{
			filters.put("$expand", new Filter("$expand", "fields", Operator.EQUAL, null));
		}

		// These tables can only be fetched by id, so a query without an ids filter is rejected.
		if ((Util.equalsText(tableName, "WorkItems") || Util.equalsText(tableName, "WorkItemsFields")
				|| Util.equalsText(tableName, "WorkItemRelations"))
				&& !filters.containsKey("ids"))
			throw Errors.create(ErrorCategory.SQL, 393218,
					"Column {0} is required to retrieve the results from {1} table", new Object[]{"Id", tableName});


		if (Util.equalsText(tableName, "BuildWorkItems"))
		{
			if (!(filters.containsKey("buildId")) && !(filters.containsKey("fromBuildId")) &&
					!(filters.containsKey("toBuildId")))
				throw Errors.create(ErrorCategory.SQL, 393218,
						"Column {0} is required to retrieve the results from {1} table", new Object[]{"BuildId", tableName});

			// With both range bounds present only the first URI template is kept.
			if (filters.containsKey("fromBuildId") && filters.containsKey("toBuildId"))
				queryParts = new String[]{queryParts[0]};
		}

		if (Util.equalsText(tableName, "Identities"))
		{
			// The two Identities filters must appear together; either alone is an error.
			if (filters.containsKey("searchFilter") && !filters.containsKey("filterValue"))
				throw Errors.create(ErrorCategory.SQL, 393218,
						"If SearchFilter is specified, you must also specify FilterValue. Both filters can only use " +
								"the 'equals' operator.", new Object[0]);
			else if (filters.containsKey("filterValue") && !filters.containsKey("searchFilter"))
				throw Errors.create(ErrorCategory.SQL, 393218,
						"If FilterValue is specified, you must also specify SearchFilter. Both filters can only use " +
								"the 'equals' operator.", new Object[0]);
		}
	}

	/*This method adds the scope filters (project & repository)*/
	private void addScopeFilters() throws QueryException
	{

		/*The projectId scope filter is not added for Information endpoints*/

		if (!Util.equalsText(context.getEndpointType(), "Information"))
		{
			Column projectIdCol = columns.getColumn("projectId");

			// The key is checked in lowercase but stored as projectId, so an existing projectId
			// filter is replaced here; prepareFilters checks the stored spelling.
			if (!filters.containsKey("projectid"))
				filters.put("projectId", new Filter("projectId", projectName, Operator.EQUAL, projectIdCol));
		}

		if (!Util.isEmpty(EndpointHelper.getRepositoryScope(context.getEndpointType(), null)))
		{
			Column repositoryIdCol = columns.getColumn("repositoryId");

			if (!filters.containsKey("repositoryid"))
				filters.put("repositoryId", new Filter("repositoryId", repositoryName, Operator.EQUAL, repositoryIdCol));
		}

	}

	public String getLastErrorMessage()
	{
		return Util.messageOf(lastException);
	}

	@Override
	public boolean addFilterCondition(Operator op, Operand leftColumn,
									  Operand rightValue, boolean negate_function) throws QueryException
	{

		boolean filterWasAdded = true;

		// A condition is pushed into the URI only if the column is filterable and supports the
		// operator; the default supported set is "=".
		if (Util.toBoolean(leftColumn.column.getProperty("other:filterable"), false) && QueryHelper.supportsOperator(Util.valueOrDefault(leftColumn.column.getProperty("other:supportedoperators"), "="), op))
		{
			String tempValue;
			Column col = leftColumn.column;
			String tempFilter;

			tempValue = rightValue.value;
			if (Util.isEmpty(col.getProperty("other:filtername")))
				tempFilter = col.getProperty("other:internalname");
			else
				tempFilter = col.getProperty("other:filtername");


			// 93 is the JDBC TIMESTAMP type code.
			if (col.getDataType() == 93)
			{
				/*Datetime filters are sent in the form yyyy-MM-dd'T'HH:mm:ss*/
				DateTimeValue tempDate = DateTimeValue.parse(tempValue, false, true).resolve();

				/*
				 * For >= and <= on the PullRequests CreationDate & ClosedDate columns
				 * the boundary date is shifted outwards by one.
				 * */

				if (Util.equalsText(tableName, "PullRequests")
						&& (Util.equalsText(col.getName(), "CreationDate")
						|| Util.equalsText(col.getName(), "ClosedDate")))
					if (op == Operator.BIGGER_EQUAL)
						tempDate.shift(-1);
					else if (op == Operator.SMALLER_EQUAL)
						tempDate.shift(1);

				tempValue = tempDate.format("yyyy-MM-dd'T'HH:mm:ss");
			}

			// A filter name like "minTime:>=,>;maxTime:<=,<" maps operators to different parameter
			// names, and findFilterKey picks one.
			String[] operators = Util.split(tempFilter, ";");

			if (operators.length > 1)
			{
				if (Util.equalsText(col.getTableName(), "PullRequests"))
				{
					if (Util.equalsText(col.getName(), "CreationDate"))
					{
						if (!filters.containsKey("searchCriteria.queryTimeRangeType"))
							filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
									"Created", Operator.EQUAL, null));
						else
							/*Report the CreationDate filter as not applied when
							 * searchCriteria.queryTimeRangeType is already Closed
							 * */
							if (Util.equalsText(filters.get("searchCriteria.queryTimeRangeType").getValue(), "Closed"))
								filterWasAdded = false;
					} else if (Util.equalsText(col.getName(), "ClosedDate"))
					{
						if (!filters.containsKey("searchCriteria.queryTimeRangeType"))
							filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
									"Closed", Operator.EQUAL, null));
						else
							/*Report the ClosedDate filter as not applied when
							 * searchCriteria.queryTimeRangeType is already Created
							 * */
							if (Util.equalsText(filters.get("searchCriteria.queryTimeRangeType").getValue(), "Created"))
								filterWasAdded = false;
					}
				}

				// An empty key is returned when no mapping lists the operator.
				String filterKey = findFilterKey(op, operators);
				filters.put(filterKey, new Filter(filterKey, tempValue, op, col));

			} else // using the default operator
			{
				if (op == Operator.IN)
				{
					StringBuilder sb = new StringBuilder();

					for (String value : rightValue.values)
						sb.append(value).append(',');

					// Drops the trailing comma, e.g. values a and b give "a,b"; an empty value
					// list would make the length negative.
					sb.setLength(sb.length() - 1);
					String mvFilters = sb.toString();

					filters.put(tempFilter, new Filter(tempFilter, mvFilters, Operator.EQUAL, null));
				} else
				{
					try
					{
						// info:value takes precedence over values as the list of accepted values.
						String acceptedValues = Util.isEmpty(col.getProperty("info:value")) ? col.getProperty("values") : col.getProperty("info:value");

						if (!Util.isEmpty(acceptedValues) && !Util.containsText(acceptedValues, tempValue, true))
							throw Errors.create(ErrorCategory.SQL, 393220, "The values allowed for {0} are {1}",
									new Object[]{col.getName(), acceptedValues});
						else
							filters.put(tempFilter, new Filter(tempFilter, tempValue, Operator.EQUAL, col));
					} catch (QueryException what)
					{
						// The error is stored instead of thrown so the filter is still reported as
						// added; prepareFilters raises it later.
						deferredError = what;
					}
				}
			}
		} else if ((commandType == CommandType.DELETE)
				&& Util.equalsText(tableName, "GroupMembers")
				&& Util.equalsText(leftColumn.getText(), "Id")
		)
		{
			// DELETE on GroupMembers accepts Id even when the column is not filterable.
			filters.put("id", new Filter("id", rightValue.getText(), Operator.EQUAL, null));
		} else
		{
			filterWasAdded = false;
		}

		return filterWasAdded;
	}


	@Override
	public boolean addOrderBy(OrderColumn column) throws QueryException
	{
		boolean orderWasAdded = false;

		// Without any project, BuildDefinitions ordering is left to the engine.
		if (Util.equalsText(tableName, "BuildDefinitions") && Util.isEmpty(projectName)
				&& Util.isEmpty(QueryHelper.getProperty((ConnectionInfo) parent.getConnectionInfo(), "ProjectId")))
			return orderWasAdded;

		try
		{
			Column col = columns.getColumn(column.getColumnName());

			if (!Util.isEmpty(col.getProperty("other:orderby")))
			{
				String orderType = (column.getSortOrder() == SortOrder.Asc) ? "Ascending" : "Descending";
				String filterValue = col.getProperty("other:ordername");

				// The sort name gets the direction appended, e.g. "name" becomes "nameAscending".
				filterValue = (Util.isEmpty(filterValue)) ? col.getProperty("other:internalname") + orderType : filterValue + orderType;
				filters.put("queryOrder", new Filter("queryOrder", filterValue, Operator.EQUAL, null));
				orderWasAdded = true;

				/* an order on start or finish is not reported as applied
				 * together with a maxTime or minTime filter
				 * */ 
				if (filters.containsKey("maxTime")
						&& Util.containsText(filterValue, "start", true))
					orderWasAdded = false;
				else if (filters.containsKey("minTime")
						&& Util.containsText(filterValue, "finish", true))
					orderWasAdded = false;
			}
		} catch (QueryException ee)
		{
			// An unknown column means the ordering is not pushed down.
			return false;
		}
		return orderWasAdded;
	}

	/*Checks whether all required columns are used as equality filters.*/
	public boolean isFullyFiltered() throws QueryException
	{

		int filterableColumns = 0;
		int filteredColumns = 0;
		boolean result = false;

		//count the required columns
		for (int k = 0; k < columns.getColumnCount(); k++)
		{
			Column temp = columns.getColumnAt(k);
			if (temp.isRequired())
				filterableColumns++;
		}

		Enumeration<?> enumeration = filters.keys();
		Filter filterValue;

		while (enumeration.hasMoreElements())
		{
			String key = enumeration.nextElement().toString();
			filterValue = filters.get(key);
			if ((filterValue.getColumn() != null) && filterValue.getColumn().isRequired() &&
					(filterValue.getOperator() == Operator.EQUAL))
				filteredColumns++;
		}

		// Collapses to a flag: true only when there is at least one required column and each has
		// an equality filter.
		filteredColumns = (filterableColumns > 0) && (filteredColumns == filterableColumns) ? 1 : 0;

		// WorkItemRelations with ids, and thread comments with threadId, count as fully filtered
		// without meeting the required-column rule.
		if (filteredColumns != 0 ||
				(Util.equalsText(context.getTableName(), "WorkItemRelations") && !idsMissing) ||
				(Util.equalsText(context.getTableName(), "PullRequestThreadComments") && filters.containsKey("threadId"))
		)
			result = true;
		return result;
	}

	/*Appends all filters except the paging parameters to the given string
	 * as query parameters.*/
	public String buildQueryString(String tableName)
	{
		StringBuilder query = new StringBuilder(tableName);

		// Sorted keys keep the generated query string stable across calls.
		Enumeration<?> keys = Util.sortedKeys(filters);
		Filter filter;
		String key;

		while (keys.hasMoreElements())
		{
			key = (String) keys.nextElement();
			if (Util.contains(QueryConstants.pagingParameters, key))
				continue;
			filter = filters.get(key);
			// Values are appended as they are, without URL encoding.
			query.append("&" + key + "=" + filter.getValue());
		}

		return query.toString();
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = Util.normalize(baseUrl);
	}

	public String getBaseUrl()
	{
		return this.baseUrl;
	}

	public void setProjectName(String name)
	{
		this.projectName = name;
	}

	public String getProjectName()
	{
		return this.projectName;
	}

	public void setRepositoryName(String name)
	{
		this.repositoryName = name;
	}

	public String getRepositoryName()
	{
		return this.repositoryName;
	}

	private String findFilterKey(Operator op, String[] operators)
	{
		for (String eachOp : operators)
		{
			String[] keyVal = Util.split(eachOp, ":");
			// Each entry must contain a colon, or keyVal[1] is out of range.
			String[] values = Util.split(keyVal[1], ",");
			for (String eachVal : values)
				if (QueryHelper.parseOperator(eachVal) == op)
					return keyVal[0];
		}

		return "";
	}


	private String replaceExtraQuestionMark(String uri)
	{
		// Splitting on "?" into more than two pieces means a second question mark; only that
		// second one becomes "&".
		if (Util.split(uri, "?").length > 2)
		{
			StringBuilder sb = new StringBuilder(uri);
			int firstQuestionMarkPosition = uri.indexOf('?');

			sb.setCharAt(uri.indexOf('?', firstQuestionMarkPosition + 1), '&');
			return sb.toString();
		}
		return uri;
	}

	public String resolveApiVersion()
	{
		// Defaults to 7.1; 7.2 always gets the plain -preview suffix before any table rule.
		String apiVer = Util.isEmpty(apiVersion) ? "7.1" : apiVersion;

		if (Util.equalsText(apiVer, "7.2"))
			return apiVer + "-preview";
		// Backlog tables need the preview version unless ids are filtered.
		if (Util.startsWith(tableName, "Backlog_", true))
			return ((filters.containsKey("ids")) ? apiVer : apiVer + "-preview.1");
		if ((Util.equalsText(tableName, "Dashboards"))
				&& (Util.equalsText(apiVer, "5.1")))
			return apiVer + "-preview.2";
		if ((Util.equalsText(tableName, "WorkItemComments")) &&
				(Util.equalsText(apiVer, "7.1")))
			return apiVer + "-preview.4";

		// The other:preview property picks a preview suffix 1 to 3; other values use the plain
		// version.
		switch (Util.toInt(context.getProperty("other:preview"), 0))
		{

			case 1:
				return apiVer + "-preview.1";
			case 2:
				return apiVer + "-preview.2";
			case 3:
				return apiVer + "-preview.3";
			default:
				return apiVer;
		}
	}

	public void setApiVersion(String apiVersion)
	{
		this.apiVersion = apiVersion;
	}


}
