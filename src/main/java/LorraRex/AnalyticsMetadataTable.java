/*
 * Reports the analytics tables available for one project as rows of table metadata. handleRow
 * first resolves the catalog and schema, which it stores in fields that addTable reads for every
 * row, then derives the project name and the base address for the tables. It then emits fourteen
 * entity-set tables through addTable, followed by a WorkItemIds table loaded from a schema file.
 * If no project name can be derived from the catalog, it raises a metadata error and emits no
 * rows.
 */
package LorraRex;

public class AnalyticsMetadataTable extends RestOperation implements ProcedureInterface {
    private String catalogName = null;
    private String schemaName = null;

    /**
     * Writes every column of one table row and then pushes it, so pushRow must stay last.
     * TableType is always VIEW and the real name always equals the table name, while the catalog
     * and schema come from the fields set in handleRow.
     */
    private void addTable(ProcedureRequest context, String tableName, String url, String type, String entity) throws ProcessingException {
        context.setOutput("TableName", tableName);
        context.setOutput("BaseSchemaName", this.schemaName);
        context.setOutput("BaseCatalogName", this.catalogName);
        context.setOutput("TableType", "VIEW");
        context.setOutput("entity", entity);
        context.setOutput("other:TableHref", url);
        context.setOutput("other:TableKind", type);
        context.setOutput("other:TableRealName", tableName);
        context.setOutput("IsStandardTable", "true");
        context.pushRow();
    }

    @Override
    public void handleRow(ProcedureRequest context) throws ProcessingException {
        // Does nothing when the guard declines. initialize must run before the connection is read
        // in the lines below.
        if (ProcedureGuard.shouldExecute(context)) {
            initialize(context);
            // Empty or missing CatalogName and SchemaName parameters fall back to the connection's
            // own catalog and schema.
            this.catalogName = StringUtil.defaultIfEmpty(context.getParameter("CatalogName"), this.connection.getCatalog());
            this.schemaName = StringUtil.defaultIfEmpty(context.getParameter("SchemaName"), this.connection.getSchema());
            new AzureDevOpsConnector().configure(context, this.connection, this.settings);
            // The project is derived from the catalog together with the customized default catalog
            // property, and an empty result leads to the error at the end.
            String projectName = ProjectCatalogs.getProjectName(this.catalogName, this.connection.getProperty("CustomizedDefaultCatalogName"));
            if (!StringUtil.isNullOrEmpty(projectName)) {
                // The on-premise edition uses the configured url property unchanged. Any other
                // edition builds the hosted analytics OData address from the URL-encoded
                // organization and project, so a project's Areas row gets that base followed by
                // /areas.
                String baseUrl = StringUtil.equalsIgnoreCase(this.connection.getProperty("AzureDevOpsEdition"), "AzureDevOps OnPremise") ? this.connection.getProperty("url") : "https://analytics.dev.azure.com/" + StringUtil.urlEncode(this.connection.getProperty("Organization")) + "/" + StringUtil.urlEncode(projectName) + "/_odata/v4.0-preview";
                addTable(context, "Areas", baseUrl + "/areas", "EntitySet", "Area");
                addTable(context, "BoardLocations", baseUrl + "/boardlocations", "EntitySet", "BoardLocation");
                addTable(context, "Dates", baseUrl + "/dates", "EntitySet", "CalendarDate");
                addTable(context, "Iterations", baseUrl + "/iterations", "EntitySet", "Iteration");
                addTable(context, "Projects", baseUrl + "/projects", "EntitySet", "Project");
                addTable(context, "Tags", baseUrl + "/tags", "EntitySet", "Tag");
                addTable(context, "Teams", baseUrl + "/teams", "EntitySet", "Team");
                addTable(context, "Users", baseUrl + "/users", "EntitySet", "User");
                addTable(context, "WorkItems", baseUrl + "/workitems", "EntitySet", "WorkItem");
                addTable(context, "WorkItemLinks", baseUrl + "/workitemlinks", "EntitySet", "WorkItemLink");
                addTable(context, "WorkItemRevisions", baseUrl + "/workitemrevisions", "EntitySet", "WorkItemRevision");
                addTable(context, "WorkItemSnapshot", baseUrl + "/workitemsnapshot", "EntitySet", "WorkItemSnapshot");
                addTable(context, "WorkItemBoardSnapshot", baseUrl + "/workitemboardsnapshot", "EntitySet", "WorkItemBoardSnapshot");
                addTable(context, "WorkItemTypeFields", baseUrl + "/workitemtypefields", "EntitySet", "WorkItemTypeField");
                // WorkItemIds is described by the Analytics_WorkItemIds.rsd schema rather than by
                // a fixed row, and is then flagged as a standard table like the others.
                TableInfo.Builder resultBuilder = MetadataHelper.loadTable(this.catalogName, this.schemaName, "WorkItemIds", "Analytics_WorkItemIds.rsd", this.connection);
                resultBuilder.setProperty("IsStandardTable", "true");
                MetadataHelper.writeTable(resultBuilder.build(), context);
                return;
            }
            throw ErrorFactory.create(new ErrorDetail(ErrorType.METADATA, "The catalog must be set to a project name in order to perform this operation."));
        }
    }

    @Override
    public String getName() {
        // With a null name, RsbOperation.runOperation leaves its list of sources unset.
        return null;
    }
}
