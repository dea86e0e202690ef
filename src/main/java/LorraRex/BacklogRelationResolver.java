/*
 * Works out the relations a query on one table should follow, and keeps only the "Information"
 * columns from the base provider's column metadata. getRelations tries three cases in order.
 * First, slice attributes from the table metadata give a relation to the slice table when the
 * query criteria lack at least one slice column. Second, a table named with the "Backlog_" prefix
 * and no "id" in the criteria gets a relation to WorkItems, filtered by a SQL subquery on work
 * item type and area path. Third, "Identities" gets a relation to users when none of its key
 * columns is in the criteria.
 */
package LorraRex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BacklogRelationResolver extends RelationProvider {

	/**
	 * Maps a lowercased backlog suffix, such as "epics", to a work item type name. It is filled by
	 * initWorkItemTypes on every backlog lookup, and the repeated puts overwrite the same seven
	 * keys.
	 */
	HashMap workItemTypes = new HashMap();

	public BacklogRelationResolver(ConnectionContext connection, ConnectionInfo dataSource) {
		super(connection, dataSource);
		// Every resolver instance turns on the inherited relationsEnabled flag.
		this.relationsEnabled = true;
	}

	@Override
	public ArrayList<Relation> getRelations(String catalog, String schema, String table,
			String rscPath) throws ProcessingException {

		// Stays empty when no branch below matches, and the empty list is returned as is.
		ArrayList<Relation> relations = new ArrayList<Relation>();
		// An empty catalog or schema falls back to the data source's default, because both are
		// written into the WHERE text of the backlog branch.
		if (StringUtil.isNullOrEmpty(catalog))
			catalog = dataSource.getCatalog();

		if (StringUtil.isNullOrEmpty(schema))
			schema = dataSource.getSchema();

		// Load basic resource properties
		TableInfo tableMeta = MetadataHelper.getTableMeta(this.dataSource, catalog, schema, table, true, false);

		// Check for slice column properties
		String sliceColumn = tableMeta.getAttribute("other:sliceColumn");
		String sliceTable = tableMeta.getAttribute("other:sliceTable");
		String sliceForeignKey = tableMeta.getAttribute("other:sliceForeignKey");

		// Taken only when all three slice attributes are set and at least one listed slice column
		// is missing from the criteria. For example, with sliceColumn "A;B" and only A in the
		// criteria, allMatch is false and a relation is added.
		if (!StringUtil.isNullOrEmpty(sliceColumn) && !StringUtil.isNullOrEmpty(sliceTable)
				&& !StringUtil.isNullOrEmpty(sliceForeignKey)
				&& !Arrays.stream(StringUtil.split(sliceColumn, ";")).allMatch(this.criteria::hasColumn)) {
			// In the multi-column form, slice column i pairs with foreign key i, so
			// sliceForeignKey needs at least as many ";" parts as sliceColumn.
			if (sliceColumn.contains(";")) {
				String[] sliceColumnList = StringUtil.split(sliceColumn, ";");
				String[] sliceForeignKeyList = StringUtil.split(sliceForeignKey,
						";");

				Relation relation = new Relation(sliceColumnList,
						sliceTable, sliceForeignKeyList, sliceColumnList);
				for (int i = 0; i < sliceColumnList.length; i++) {
					relation.addColumnMapping(sliceColumnList[i],
							sliceForeignKeyList[i]);
				}
				relations.add(relation);
			}

			else {
				// A single slice column maps straight to a single foreign key.
				relations.add(new Relation(sliceColumn,
						sliceTable, sliceForeignKey));
			}
		}

		else if (StringUtil.startsWith(table, "Backlog_", true)
				&& !this.criteria.hasColumn("id")) {
			// The part after the last "_" becomes the lowercased type key. For example,
			// "Backlog_Stories" gives "stories", which maps to "User Story".
			String[] backlogPart = StringUtil.split(table, "_");
			String backlogType = backlogPart[backlogPart.length - 1];
			backlogType = StringUtil.toLowerCase(backlogType);
			initWorkItemTypes();
			// For catalog "C", schema "S" and type "stories", the finished clause reads WHERE Id
			// IN (SELECT Id FROM [C].[S].WorkItems WHERE Type = 'User Story'). The closing
			// parenthesis is added after the area path check.
			String where = "WHERE Id IN " + "(" + "SELECT " + "Id" + " FROM " + "["
					+ catalog + "]" + "." + "[" + schema + "]" + "."
					+ "WorkItems";
			// An unknown suffix leaves the subquery unfiltered by type, selecting all work item
			// ids; an area path is then its only condition.
			if (workItemTypes.containsKey(backlogType)) {
				where = where + " " + "WHERE" + " " + "Type = '"
						+ workItemTypes.get(backlogType) + "'";
			}
			// The area path condition joins with AND after a type filter and with WHERE when there
			// is none.
			if (this.criteria.hasColumn("areapath")
					&& !StringUtil.isNullOrEmpty(this.criteria.getColumn("areapath").getValue())) {
				String columnVal = this.criteria.getColumn("areapath").getValue();
				// Each backslash is doubled, so "Proj\Team" becomes "Proj\\Team" in the literal.
				if (StringUtil.contains(columnVal, "\\", false)) {
					columnVal = StringUtil.replace(columnVal, "\\", "\\\\");
				}
				// Keep quotes inside the value from ending the literal
				columnVal = columnVal.replace("'", "''");
				where = where + " " + (workItemTypes.containsKey(backlogType) ? "AND" : "WHERE") + " " + "[Area Path] = '" + columnVal + "'";
			}
			where = where + ")";

			// Links Id to WorkItems.Id and carries the subquery filter built above.
			relations.add(new Relation("Id", "WorkItems", "Id",
					where));

		} else if (StringUtil.equalsIgnoreCase(table, "Identities") &&
				!this.criteria.hasColumn("id") &&
				!this.criteria.hasColumn("descriptor") &&
				!this.criteria.hasColumn("subjectdescriptor") &&
				!this.criteria.hasColumn("searchfilter")) {
					// Identities queried without id, descriptor, subjectdescriptor or searchfilter
					// are linked to users through id.
					relations.add(new Relation("id", "users", "id"));
		}
		return relations;
	}

	/**
	 * Keys are lowercase so they match the lowercased table suffix.
	 */
	public void initWorkItemTypes() {
		this.workItemTypes.put("epics", "Epic");
		this.workItemTypes.put("stories", "User Story");
		this.workItemTypes.put("features", "Feature");
		this.workItemTypes.put("tasks", "Task");
		this.workItemTypes.put("issues", "Issue");
		this.workItemTypes.put("items", "Product Backlog Item");
		this.workItemTypes.put("requirements", "Requirement");
	}

	@Override
	public ColumnMeta[] getInformationColumns(
			String catalog, String schema, String table)
			throws Exception {

		// Columns are matched on category "Information" without regard to case, and the result is
		// an empty array when none match.
		ColumnMeta[] columnsArray = super.getInformationColumns(catalog, schema, table);
		List cols = new ArrayList();
		for (ColumnMeta col : columnsArray) {
			if (StringUtil.equalsIgnoreCase(col.getCategory(), "Information")) {
				cols.add(col);
			}
		}
		return (ColumnMeta[]) cols.toArray(new ColumnMeta[0]);
	}

}
