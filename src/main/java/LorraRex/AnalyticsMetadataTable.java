package LorraRex;

/**
 * Lists the Analytics OData entity sets of one project as views, followed by the work item id
 * table.
 */
public class AnalyticsMetadataTable extends ProcedureBase implements ProcedureInterface {
    private String catalogName = null;
    private String schemaName = null;

    private void addTable(ProcedureRequest context, String tableName, String url, String type, String entity) throws RsbException {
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
    public void handleRow(ProcedureRequest context) throws RsbException {
        if (ProcedureGuard.shouldExecute(context)) {
            initialize(context);
            // Parameters override the connection's configured catalog and schema.
            this.catalogName = TextUtil.ifEmpty(context.getParameter("CatalogName"), this.settings.getCatalog());
            this.schemaName = TextUtil.ifEmpty(context.getParameter("SchemaName"), this.settings.getSchema());
            new AzureDevOpsConnector().configure(context, this.settings, this.session);
            // The catalog names the project; without one the call fails below.
            String projectName = CatalogResolver.resolve(this.catalogName, this.settings.getProperty("CustomizedDefaultCatalogName"));
            if (!TextUtil.isNullOrEmpty(projectName)) {
                // On-premise installs use the configured url as the base; otherwise the URL is
                // built from the organization and project, both URL-encoded.
                String baseUrl = TextUtil.equalsIgnoreCase(this.settings.getProperty("AzureDevOpsEdition"), "AzureDevOps OnPremise") ? this.settings.getProperty("url") : "https://analytics.dev.azure.com/" + TextUtil.urlEncode(this.settings.getProperty("Organization")) + "/" + TextUtil.urlEncode(projectName) + "/_odata/v4.0-preview";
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
                // Added after the entity sets, as a row defined by its own script file.
                TableDefinition.Builder resultBuilder = TableDefinitions.builderFor(this.catalogName, this.schemaName, "Analytics_WorkItemIds.rsd", this.settings);
                resultBuilder.set("IsStandardTable", "true");
                TableDefinitions.write(resultBuilder.build(), context);
                return;
            }
            // Reached only when the project name resolves to empty.
            throw ErrorFactory.create(new ErrorDetails(ErrorCategory.METADATA, "The catalog must be set to a project name in order to perform this operation."));
        }
    }

    @Override
    public String getName() {
        // Null leaves callers without a source name.
        return null;
    }
}
