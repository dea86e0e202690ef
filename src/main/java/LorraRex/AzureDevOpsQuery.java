/*
 * Turns SQL filters, sort order and paging into a request URI for one REST endpoint.
 * addFilterCondition and addOrderBy fill the shared filters map as the query is analysed, and may
 * store a rejected value in deferredError instead of throwing it. fetchResponse later picks the
 * URI template from the table's context attributes and adds paging, scope, api-version and
 * per-table defaults through prepareFilters or addScopeFilters. It then builds the URI.
 * isFullyFiltered and buildQueryString read the same map afterwards, so they reflect every filter
 * added up to that point.
 */
package LorraRex;

import java.sql.Types;
import java.util.Enumeration;

public class AzureDevOpsQuery extends QueryBuilder
{

	/**
	 * Set only through setBaseUrl, which stores the normalized form.
	 */
	private String baseUrl;
	/**
	 * URI templates taken from the table's get, insert, update or delete attribute, split at ';';
	 * prepareFilters may cut them to the first one.
	 */
	private String[] queryParts;
	private String projectName;
	private String repositoryName;
	/**
	 * Build failure kept for SELECT only; getLastErrorMessage describes it.
	 */
	private Exception lastException;
	private String apiVersion;
	/**
	 * Set by prepareFilters when $expand=relations is added without an ids filter that carries a
	 * column; isFullyFiltered reads it for WorkItemRelations.
	 */
	private boolean idsMissing = false;
	/**
	 * Value-check error from addFilterCondition, raised on the next fetchResponse for every
	 * command type.
	 */
	private ProcessingException deferredError;

	@Override
	public String fetchResponse() throws ProcessingException
	{

		if (commandType == OperationType.SELECT)
		{
			// SELECT uses the get templates and adds paging and per-table defaults; prepareFilters
			// also raises any deferred error.
			queryParts = StringUtil.split(context.getAttribute("other:get"), ";");
			prepareFilters();
		} else
		{

			// DELETE falls back to the update templates when no delete template is set.
			if (commandType == OperationType.DELETE && !StringUtil.isNullOrEmpty(context.getAttribute("other:delete")))
				queryParts = StringUtil.split(context.getAttribute("other:delete"), ";");
			else
				queryParts = (commandType == OperationType.INSERT ? StringUtil.split(context.getAttribute("other:insert"), ";") : StringUtil.split(context.getAttribute("other:update"), ";"));
			// A value rejected earlier in addFilterCondition is raised here too.
			if (deferredError != null) throw deferredError;
			// Writes get only the project and repository scope, with no paging or api-version.
			addScopeFilters();
		}

		String uri = null;

		try
		{
			uri = buildUri(filters, queryParts, true, false, false, commandType == OperationType.SELECT,
					false, false, true, true, fullScan);
			uri = replaceExtraQuestionMark(uri);
		} catch (ProcessingException e)
		{
			// For SELECT the failure is recorded and null is returned, so callers must check for
			// null and then read getLastErrorMessage.
			if (commandType == OperationType.SELECT)
				lastException = e;
			else
			{
				throw e;
			}
		}
		return uri;
	}

	private void prepareFilters() throws ProcessingException
	{

		// Most tables use the $-prefixed paging names; the three tables tested below use bare skip
		// and top.
		String skip = "$skip";
		String top = "$top";

		if ((StringUtil.equalsIgnoreCase(tableName, "CommitChanges")) || (StringUtil.equalsIgnoreCase(tableName, "ReleaseApprovals")) ||
				(StringUtil.equalsIgnoreCase(tableName, "Users")))
		{
			skip = "skip";
			top = "top";
		}

		// Raised before any paging or scope filter is added, so the map is left as the filter
		// conditions made it.
		if (deferredError != null) throw deferredError;

		if (StringUtil.toBoolean(context.getAttribute("other:supportsOffset"), false))
		{
			filters.put(top, new Filter(top, StringUtil.intToText(limit), ComparisonOperator.EQUAL, new ColumnMeta(tableName, tableName, top, top, Types.VARCHAR, 2000)));
			filters.put(skip, new Filter(skip, offset, ComparisonOperator.EQUAL, new ColumnMeta(tableName, tableName, skip, skip, Types.VARCHAR, 2000)));
		} else if (StringUtil.toBoolean(context.getAttribute("other:supportsToken"), false))
		{

			// These tables page by token without a top filter (GitBranches only when
			// includeMyBranches is filtered); the empty statement makes them skip the else branch.
			if ((StringUtil.equalsIgnoreCase(tableName, "GitBranches") && filters.containsKey("includeMyBranches")) ||
					(StringUtil.equalsIgnoreCase(tableName, "AuditLogEntries")) ||
					(StringUtil.equalsIgnoreCase(tableName, "TestVariables")) ||
					(StringUtil.equalsIgnoreCase(tableName, "TestPlans")) ||
					(StringUtil.equalsIgnoreCase(tableName, "TestConfigurations")) ||
					(StringUtil.equalsIgnoreCase(tableName, "Groups")) ||
					(StringUtil.equalsIgnoreCase(tableName, "Pipelines")) ||
					(StringUtil.equalsIgnoreCase(tableName, "GroupMembers"))
			) ;
			else
			{
				//WorkItemComments is limited to a top of 200
				if (StringUtil.equalsIgnoreCase(tableName, "WorkItemComments") &&
						limit > 200)
					limit = 200;
				filters.put(top, new Filter(top, StringUtil.intToText(limit), ComparisonOperator.EQUAL, new ColumnMeta(tableName, tableName, top, top, Types.VARCHAR, 2000)));
			}

		} else if (StringUtil.equalsIgnoreCase(tableName, "ReleaseChanges") &&
				parent.getMaxResults() > 0)
			filters.put(top, new Filter(top, StringUtil.intToText(parent.getMaxResults()), ComparisonOperator.EQUAL, new ColumnMeta(tableName, tableName, top, top, Types.VARCHAR, 2000)));

		/*The projectId scope filter is not added for Information endpoints*/

		if (!StringUtil.equalsIgnoreCase(context.getSchema(), "Information"))
		{
			// Same scope rule as addScopeFilters: a projectId or repositoryId set by a user filter
			// is kept, and only a missing one is filled from projectName or repositoryName.
			ColumnMeta projectIdCol = columns.getColumn("projectId");

			if (!filters.containsKey("projectId"))
				filters.put("projectId", new Filter("projectId", projectName, ComparisonOperator.EQUAL, projectIdCol));
		}

		if (!StringUtil.isNullOrEmpty(RepositoryCatalog.repositoryOrNull(context.getSchema(), null)))
		{
			ColumnMeta repositoryIdCol = columns.getColumn("repositoryId");

			if (!filters.containsKey("repositoryId"))
				filters.put("repositoryId", new Filter("repositoryId", repositoryName, ComparisonOperator.EQUAL, repositoryIdCol));
		}

		// WorkItemsHistory gets no api-version filter; other tables get the value
		// resolveApiVersion works out from the filters as they stand at this point.
		if (!StringUtil.equalsIgnoreCase(tableName, "WorkItemsHistory"))
		{
			String apiVer = resolveApiVersion();
			filters.put("api-version", new Filter("api-version", apiVer, ComparisonOperator.EQUAL, null));
		}

		//add expand filter = relations for workitemrelations table
		if ((StringUtil.equalsIgnoreCase(tableName, "WorkItemRelations"))
				|| ((StringUtil.equalsIgnoreCase(tableName, "WorkItems") && !filters.containsKey("$expand"))))
		{
			// Replaces any $expand for WorkItemRelations; for WorkItems it is added only when none
			// was given.
			filters.put("$expand", new Filter("$expand", "relations", ComparisonOperator.EQUAL, null));
			//if the ids filter is missing or has no column, set the idsMissing flag
			if (filters.get("ids") == null || filters.get("ids").getColumn() == null)
				idsMissing = true;
		}

		//add queryOrder filter
		if (StringUtil.equalsIgnoreCase(tableName, "BuildDefinitions"))
		{
			// A sort already set by addOrderBy is kept, since addOrderBy fills queryOrder first.
			if (!filters.containsKey("queryOrder"))
				filters.put("queryOrder", new Filter("queryOrder", "definitionNameAscending", ComparisonOperator.EQUAL, null));
			//ignore revision filter if definitionIds is not present
			if (filters.containsKey("revision") &&
					!filters.containsKey("definitionIds"))
				filters.remove("revision");
		}

		if (StringUtil.equalsIgnoreCase(tableName, "PullRequests"))
		{
			if (!filters.containsKey("searchCriteria.status"))
				filters.put("searchCriteria.status", new Filter("searchCriteria.status", "all", ComparisonOperator.EQUAL, null));

			// The range type follows the column behind minTime, or else maxTime: CreationDate
			// gives Created, any other column gives Closed.
			if (filters.containsKey("searchCriteria.minTime"))
			{
				if (StringUtil.equalsIgnoreCase(filters.get("searchCriteria.minTime").getColumn().getName(), "CreationDate"))
					filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
							"Created", ComparisonOperator.EQUAL, null));
				else
					filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
							"Closed", ComparisonOperator.EQUAL, null));
			} else if (filters.containsKey("searchCriteria.maxTime"))
			{
				if (StringUtil.equalsIgnoreCase(filters.get("searchCriteria.maxTime").getColumn().getName(), "CreationDate"))
					filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
							"Created", ComparisonOperator.EQUAL, null));
				else
					filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
							"Closed", ComparisonOperator.EQUAL, null));
			}
		}

		if ((StringUtil.equalsIgnoreCase(tableName, "WorkItemsFields") || StringUtil.equalsIgnoreCase(tableName, "WorkItemRevisionFields")))
		{
			filters.put("$expand", new Filter("$expand", "fields", ComparisonOperator.EQUAL, null));
		}

		// Checked after the defaults above are added, so a failure leaves them in the map.
		if ((StringUtil.equalsIgnoreCase(tableName, "WorkItems") || StringUtil.equalsIgnoreCase(tableName, "WorkItemsFields")
				|| StringUtil.equalsIgnoreCase(tableName, "WorkItemRelations"))
				&& !filters.containsKey("ids"))
			throw ErrorFactory.create(ErrorType.SQL, 393218,
					"Column {0} is required to retrieve the results from {1} table", new Object[]{"Id", tableName});


		if (StringUtil.equalsIgnoreCase(tableName, "BuildWorkItems"))
		{
			if (!(filters.containsKey("buildId")) && !(filters.containsKey("fromBuildId")) &&
					!(filters.containsKey("toBuildId")))
				throw ErrorFactory.create(ErrorType.SQL, 393218,
						"Column {0} is required to retrieve the results from {1} table", new Object[]{"BuildId", tableName});

			// With both range ends given, only the first URI template is used.
			if (filters.containsKey("fromBuildId") && filters.containsKey("toBuildId"))
				queryParts = new String[]{queryParts[0]};
		}

		// Identities needs searchFilter and filterValue together or neither of them.
		if (StringUtil.equalsIgnoreCase(tableName, "Identities"))
		{
			if (filters.containsKey("searchFilter") && !filters.containsKey("filterValue"))
				throw ErrorFactory.create(ErrorType.SQL, 393218,
						"If SearchFilter is specified, you must also specify FilterValue. Both filters can only use " +
								"the 'equals' operator.", new Object[0]);
			else if (filters.containsKey("filterValue") && !filters.containsKey("searchFilter"))
				throw ErrorFactory.create(ErrorType.SQL, 393218,
						"If FilterValue is specified, you must also specify SearchFilter. Both filters can only use " +
								"the 'equals' operator.", new Object[0]);
		}
	}

	/*This method adds the scope filters (project & repository)*/
	private void addScopeFilters() throws ProcessingException
	{

		/*The projectId scope filter is not added for Information endpoints*/

		if (!StringUtil.equalsIgnoreCase(context.getSchema(), "Information"))
		{
			ColumnMeta projectIdCol = columns.getColumn("projectId");

			if (!filters.containsKey("projectId"))
				filters.put("projectId", new Filter("projectId", projectName, ComparisonOperator.EQUAL, projectIdCol));
		}

		if (!StringUtil.isNullOrEmpty(RepositoryCatalog.repositoryOrNull(context.getSchema(), null)))
		{
			ColumnMeta repositoryIdCol = columns.getColumn("repositoryId");

			if (!filters.containsKey("repositoryId"))
				filters.put("repositoryId", new Filter("repositoryId", repositoryName, ComparisonOperator.EQUAL, repositoryIdCol));
		}

	}

	public String getLastErrorMessage()
	{
		return StringUtil.describe(lastException);
	}

	@Override
	public boolean addFilterCondition(ComparisonOperator op, Operand leftColumn,
									  Operand rightValue, boolean negate) throws ProcessingException
	{

		// Starts true; the branches below clear it when the condition cannot be sent to the
		// endpoint.
		boolean filterWasAdded = true;

		// Only columns marked filterable qualify, and only with an operator in their supported
		// list; that list defaults to "=" when empty.
		if (StringUtil.toBoolean(leftColumn.column.getAttribute("other:filterable"), false) && QueryHelper.supportsOperator(StringUtil.defaultIfEmpty(leftColumn.column.getAttribute("other:supportedoperators"), "="), op))
		{
			String tempValue;
			ColumnMeta col = leftColumn.column;
			String tempFilter;

			tempValue = rightValue.value;
			// Parameter name is filtername when set, otherwise internalname; a filtername holding
			// ';' is a per-operator map handled below.
			if (StringUtil.isNullOrEmpty(col.getAttribute("other:filtername")))
				tempFilter = col.getAttribute("other:internalname");
			else
				tempFilter = col.getAttribute("other:filtername");


			if (col.getDataType() == Types.TIMESTAMP)
			{
				/*Datetime filters are sent in the form yyyy-MM-dd'T'HH:mm:ss*/
				DateTimeValue tempDate = DateTimeValue.parse(tempValue, false, true).resolve();

				/*
				 * For >= and <= on the PullRequests CreationDate & ClosedDate columns
				 * the boundary date is shifted outwards by one.
				 * */

				if (StringUtil.equalsIgnoreCase(tableName, "PullRequests")
						&& (StringUtil.equalsIgnoreCase(col.getName(), "CreationDate")
						|| StringUtil.equalsIgnoreCase(col.getName(), "ClosedDate")))
					if (op == ComparisonOperator.BIGGER_EQUAL)
						tempDate.shift(-1);
					else if (op == ComparisonOperator.SMALLER_EQUAL)
						tempDate.shift(1);

				// The value is reformatted after the shift, so the shift shows in the sent text.
				tempValue = tempDate.format("yyyy-MM-dd'T'HH:mm:ss");
			}

			String[] operators = StringUtil.split(tempFilter, ";");

			// Multi-entry mapping of the form "key:op,op;key:op". The operator picks which key
			// receives the value.
			if (operators.length > 1)
			{
				if (StringUtil.equalsIgnoreCase(col.getTableName(), "PullRequests"))
				{
					if (StringUtil.equalsIgnoreCase(col.getName(), "CreationDate"))
					{
						// The first of CreationDate or ClosedDate fixes the range type; a later
						// bound on the other column returns false and is not stored.
						if (!filters.containsKey("searchCriteria.queryTimeRangeType"))
							filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
									"Created", ComparisonOperator.EQUAL, null));
						else
							/*Report the CreationDate filter as not applied when
							 * searchCriteria.queryTimeRangeType is already Closed
							 * */
							if (StringUtil.equalsIgnoreCase(filters.get("searchCriteria.queryTimeRangeType").getValue(), "Closed"))
								filterWasAdded = false;
					} else if (StringUtil.equalsIgnoreCase(col.getName(), "ClosedDate"))
					{
						if (!filters.containsKey("searchCriteria.queryTimeRangeType"))
							filters.put("searchCriteria.queryTimeRangeType", new Filter("searchCriteria.queryTimeRangeType",
									"Closed", ComparisonOperator.EQUAL, null));
						else
							/*Report the ClosedDate filter as not applied when
							 * searchCriteria.queryTimeRangeType is already Created
							 * */
							if (StringUtil.equalsIgnoreCase(filters.get("searchCriteria.queryTimeRangeType").getValue(), "Created"))
								filterWasAdded = false;
					}
				}

				// An empty key is returned when no mapping lists the operator.
				// A bound reported as not applied is not sent either.
				String filterKey = findFilterKey(op, operators);
				if (filterWasAdded)
					filters.put(filterKey, new Filter(filterKey, tempValue, op, col));

			} else // using the default operator
			{
				// IN values are joined into one comma list, for example a and b give "a,b", and
				// stored as EQUAL with no column, so isFullyFiltered never counts it.
				if (op == ComparisonOperator.IN)
				{
					StringBuilder sb = new StringBuilder();

					for (String value : rightValue.values)
						sb.append(value).append(',');

					// Drops the trailing comma left by the loop.
					sb.setLength(sb.length() - 1);
					String mvFilters = sb.toString();

					filters.put(tempFilter, new Filter(tempFilter, mvFilters, ComparisonOperator.EQUAL, null));
				} else
				{
					try
					{
						// Allowed values come from info:value, falling back to values; when both
						// are empty any value is accepted.
						String acceptedValues = StringUtil.isNullOrEmpty(col.getAttribute("info:value")) ? col.getAttribute("values") : col.getAttribute("info:value");

						if (!StringUtil.isNullOrEmpty(acceptedValues) && !StringUtil.contains(acceptedValues, tempValue, true))
							throw ErrorFactory.create(ErrorType.SQL, 393220, "The values allowed for {0} are {1}",
									new Object[]{col.getName(), acceptedValues});
						else
							filters.put(tempFilter, new Filter(tempFilter, tempValue, ComparisonOperator.EQUAL, col));
					} catch (ProcessingException e)
					{
						// The error is stored instead of thrown so the filter is still reported as
						// added; fetchResponse raises it later.
						deferredError = e;
					}
				}
			}
		} else if ((commandType == OperationType.DELETE)
				&& StringUtil.equalsIgnoreCase(tableName, "GroupMembers")
				&& StringUtil.equalsIgnoreCase(leftColumn.getText(), "Id")
		)
		{
			// Only this DELETE case accepts an Id column that is not filterable, mapping it
			// straight to an "id" parameter.
			filters.put("id", new Filter("id", rightValue.getText(), ComparisonOperator.EQUAL, null));
		} else
		{
			filterWasAdded = false;
		}

		return filterWasAdded;
	}


	@Override
	public boolean addOrderBy(OrderColumn column) throws ProcessingException
	{
		boolean orderWasAdded = false;

		// Without a project from projectName or the ProjectId connection property,
		// BuildDefinitions ignores ORDER BY.
		if (StringUtil.equalsIgnoreCase(tableName, "BuildDefinitions") && StringUtil.isNullOrEmpty(projectName)
				&& StringUtil.isNullOrEmpty(QueryHelper.getProperty(parent.getConnectionInfo(), "ProjectId")))
			return orderWasAdded;

		try
		{
			ColumnMeta col = columns.getColumn(column.getColumnName());

			if (!StringUtil.isNullOrEmpty(col.getAttribute("other:orderby")))
			{
				String orderType = (column.getSortOrder() == SortOrder.Asc) ? "Ascending" : "Descending";
				String filterValue = col.getAttribute("other:ordername");

				// The parameter is the ordername, or else the internalname, followed by Ascending
				// or Descending; for example name x sorted descending gives "xDescending".
				filterValue = (StringUtil.isNullOrEmpty(filterValue)) ? col.getAttribute("other:internalname") + orderType : filterValue + orderType;
				filters.put("queryOrder", new Filter("queryOrder", filterValue, ComparisonOperator.EQUAL, null));
				orderWasAdded = true;

				/* an order on start or finish is not reported as applied
				 * together with a maxTime or minTime filter
				 * */ 
				if (filters.containsKey("maxTime")
						&& StringUtil.contains(filterValue, "start", true))
					orderWasAdded = false;
				else if (filters.containsKey("minTime")
						&& StringUtil.contains(filterValue, "finish", true))
					orderWasAdded = false;
			}
		} catch (ProcessingException e)
		{
			// A column lookup failure means the order is not applied, rather than failing the
			// query.
			return false;
		}
		return orderWasAdded;
	}

	/*Checks whether all required columns are used as equality filters.*/
	public boolean isFullyFiltered() throws ProcessingException
	{

		// Counts required columns; filteredColumns below counts filters that hit a required column
		// with EQUAL.
		int filterableColumns = 0;
		int filteredColumns = 0;
		boolean result = false;

		//count the required columns
		for (int k = 0; k < columns.getColumnCount(); k++)
		{
			ColumnMeta column = columns.getColumnAt(k);
			if (column.isRequired())
				filterableColumns++;
		}

		Enumeration<?> enumeration = filters.keys();
		Filter filterValue;

		while (enumeration.hasMoreElements())
		{
			String key = enumeration.nextElement().toString();
			filterValue = filters.get(key);
			if ((filterValue.getColumn() != null) && filterValue.getColumn().isRequired() &&
					(filterValue.getOperator() == ComparisonOperator.EQUAL))
				filteredColumns++;
		}

		// Becomes 1 only when there is at least one required column and every one is matched. For
		// example, with two required columns and one of them filtered by >=, the result is 0.
		filteredColumns = (filterableColumns > 0) && (filteredColumns == filterableColumns) ? 1 : 0;

		// Two tables also count as fully filtered through their own key filter; the table name
		// here is read from the context.
		if (filteredColumns != 0 ||
				(StringUtil.equalsIgnoreCase(context.getName(), "WorkItemRelations") && !idsMissing) ||
				(StringUtil.equalsIgnoreCase(context.getName(), "PullRequestThreadComments") && filters.containsKey("threadId"))
		)
			result = true;
		return result;
	}

	/*Appends all filters except the paging parameters to the given string
	 * as query parameters.*/
	public String buildQueryString(String tableName)
	{
		StringBuilder query = new StringBuilder(tableName);

		// Keys are read in sorted order, so the output does not depend on the order filters were
		// added.
		Enumeration<?> keys = StringUtil.sortedKeys(filters);
		Filter filter;
		String key;

		while (keys.hasMoreElements())
		{
			key = (String) keys.nextElement();
			// Paging parameters are left out; each other filter is appended as "&key=value", for
			// example prefix T with a=1 and b=2 gives "T&a=1&b=2".
			if (StringUtil.contains(BaseProcedure.pagingParameters, key))
				continue;
			filter = filters.get(key);
			query.append("&" + key + "=" + filter.getValue());
		}

		return query.toString();
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = StringUtil.normalize(baseUrl);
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

	private String findFilterKey(ComparisonOperator op, String[] operators)
	{
		for (String eachOp : operators)
		{
			// Each entry is "key:ops"; the first key whose comma list parses to op wins. For
			// example, "a:x,y;b:z" with op parsed from z returns "b".
			String[] keyVal = StringUtil.split(eachOp, ":");
			String[] values = StringUtil.split(keyVal[1], ",");
			for (String eachVal : values)
				if (QueryHelper.parseOperator(eachVal) == op)
					return keyVal[0];
		}

		return "";
	}


	private String replaceExtraQuestionMark(String uri)
	{
		// When the URI splits into more than two parts at '?', only the second '?' becomes '&';
		// for example "u?a=1?b=2" becomes "u?a=1&b=2".
		if (StringUtil.split(uri, "?").length > 2)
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
		// Defaults to 7.1. The checks run in order, so 7.2 always becomes "7.2-preview", even for
		// tables with their own rule below.
		String apiVer = StringUtil.isNullOrEmpty(apiVersion) ? "7.1" : apiVersion;

		if (StringUtil.equalsIgnoreCase(apiVer, "7.2"))
			return apiVer + "-preview";
		// Backlog tables without an ids filter use preview.1. Because this reads the filters,
		// prepareFilters calls it only after ids is in place.
		if (StringUtil.startsWith(tableName, "Backlog_", true))
			return ((filters.containsKey("ids")) ? apiVer : apiVer + "-preview.1");
		if ((StringUtil.equalsIgnoreCase(tableName, "Dashboards"))
				&& (StringUtil.equalsIgnoreCase(apiVer, "5.1")))
			return apiVer + "-preview.2";
		if ((StringUtil.equalsIgnoreCase(tableName, "WorkItemComments")) &&
				(StringUtil.equalsIgnoreCase(apiVer, "7.1")))
			return apiVer + "-preview.4";

		// Other tables take preview 1 to 3 from the table's preview attribute; any other number,
		// or none, gives the plain version.
		switch (StringUtil.toInt(context.getAttribute("other:preview"), 0))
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
