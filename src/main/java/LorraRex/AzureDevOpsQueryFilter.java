/*
 * Decides how far filters on Azure DevOps table columns can be pushed to the source, and changes
 * the scan behaviour for a few tables. getFilterInfo loads the table metadata and asks
 * resolveFilterLevel for a level. It turns that level into a FilterInfo with a value cap, and
 * defers to the base class when no level applies. analyzeFilters runs the base analysis on the
 * query made by createQuery, then lowers the filter mode to Partial for some table and filter
 * combinations. needsFullScan forces a full scan for ReleaseChanges.
 */
package LorraRex;

import java.util.Hashtable;

public class AzureDevOpsQueryFilter extends BaseQueryFilter {
	/**
	 * Entries are lowercase because resolveFilterLevel lowercases the column name before looking
	 * it up. A match gives Ultimate on every table.
	 */
	public static final String[] SCOPE_KEYS = {"projectid", "repositoryid", "buildid", "teamid", "iterationid", "pullrequestid"}; 

	@Override
	public void createQuery() {
		query = new AzureDevOpsQuery();
	}

	public FilterInfo.Level resolveFilterLevel(TableInfo config, String columnName) {
		String[] sliceColumns = StringUtil.split(config.getAttribute("other:sliceColumn"), ";");				
		String sliceType = config.getAttribute("other:sliceType");
		
		// This check runs first, so a scope column stays Ultimate even if it is also listed as a
		// slice column. For example, ProjectId becomes projectid and matches.
		if(StringUtil.contains(SCOPE_KEYS, StringUtil.toLowerCase(columnName))) return FilterInfo.Level.Ultimate;
		
		// The id of Query_ and Backlog_ tables takes a restricted IN filter.
		if(StringUtil.equalsIgnoreCase(columnName, "id") && (StringUtil.startsWith(config.getName(), "Query_", true) || StringUtil.startsWith(config.getName(), "Backlog_", true))) {
			return FilterInfo.Level.RestrictedIn;
		}
		
		// Slice columns: a single slice is an exact filter, multiple slices a restricted IN filter.
		if(StringUtil.contains(sliceColumns, columnName, true)) {
			// A slice type other than single or multiple falls through to None.
			if(StringUtil.equalsIgnoreCase("single", sliceType)) {
				return FilterInfo.Level.Ultimate;
			} else if(StringUtil.equalsIgnoreCase("multiple", sliceType)) {
				return FilterInfo.Level.RestrictedIn;
			}
		}
		
		return FilterInfo.Level.None;
	}
	
	@Override
	protected Object getFilterInfo(QueryEngine engine, TableName tableName, String fieldName) throws ProcessingException {
		TableInfo config = MetadataHelper.getTableMeta(settings, tableName.getCatalog(), tableName.getSchema(), tableName.getName(), true, false);
				
		FilterInfo.Level filterType = resolveFilterLevel(config, fieldName);
		if(filterType == FilterInfo.Level.None) return super.getFilterInfo(engine, tableName, fieldName);
		
		// Stays -1 for Ultimate. Only RestrictedIn gets a cap: 5 on Identities and 200 elsewhere.
		int maxLevel = -1;
		if(filterType == FilterInfo.Level.RestrictedIn) {
			if(StringUtil.equalsIgnoreCase(tableName.getName(), "Identities")) {
				maxLevel = 5;
			} else {
				maxLevel = 200; // Default for other tables.
			}			
		}

		return new FilterInfo(filterType, maxLevel);
	}
	
	@Override
	protected boolean analyzeFilters(QueryContext context, FieldList fields) {
		if (query == null) {
			return false;
		}
		
		// The base result is returned unchanged; the branches below only switch the filter mode.
		boolean result = super.analyzeFilters(context, fields);
		
		String tableName = query.getTableName();
		
		Hashtable validFilters = query.getValidFilters();
		if (StringUtil.equalsIgnoreCase(tableName, "Projects") && validFilters.containsKey("stateFilter") && validFilters.containsKey("id")) {
			setFilterMode(FilterMode.Partial);
		} else if (StringUtil.equalsIgnoreCase(tableName, "BuildDefinitions") && validFilters.containsKey("propertyFilters")) {
			setFilterMode(FilterMode.Partial);				
		} else if (StringUtil.equalsIgnoreCase(tableName, "PullRequests")) {
			// PullRequests switches to Partial only for a >= bound on minTime or a <= bound on
			// maxTime. Other operators leave the mode as the base analysis set it.
			if(validFilters.containsKey("searchCriteria.minTime") && 
					((Filter)validFilters.get("searchCriteria.minTime")).getOperator() == ComparisonOperator.BIGGER_EQUAL) {
				setFilterMode(FilterMode.Partial);
			} else if(validFilters.containsKey("searchCriteria.maxTime") && 
					((Filter)validFilters.get("searchCriteria.maxTime")).getOperator() == ComparisonOperator.SMALLER_EQUAL) {
				setFilterMode(FilterMode.Partial);
			} 
		}
		
		return result;
	}

	@Override
	protected boolean needsFullScan(QueryContext context) {
		if (query == null) {
			return false;
		}
		
		// ReleaseChanges gets a full scan whatever its filters are; other tables use the base
		// decision.
		if (StringUtil.equalsIgnoreCase(query.getTableName(), "ReleaseChanges")) {
			return true;
		}
		
		return super.needsFullScan(context);
	}
	
	@Override
	protected boolean isTransientError(Exception e) {
		return ErrorFactory.isTransient(e);
	}
}
