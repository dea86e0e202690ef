/*
 * Serves analytics table metadata for a project catalog. handleRow resolves the catalog and
 * project, builds the OData service URL, loads the matching table definitions into a map keyed by
 * entity name, and hands off to the inherited OData execution. During that execution, the
 * overridden writeEntity writes only entities that are in the map, using their stored definition
 * text. The overridden annotateColumn tags each column with OLAP measure or dimension data and a
 * standard-column flag, then delegates. The WorkItemIds table never goes through OData; it is
 * written straight from its own definition file.
 */
package LorraRex;

import java.sql.Types;
import java.util.Hashtable;

/**
 * Provides access to the AzureDevOps Analytics tables.
 */
public class AnalyticsProvider extends ODataProvider implements ProcedureInterface {
	/**
	 * Maps the value of each definition's "entity" attribute to that definition; handleRow fills
	 * it before execution and writeEntity reads it. A later definition with the same entity value
	 * replaces the earlier one.
	 */
	private Hashtable<String, TableInfo> entities = new Hashtable<String, TableInfo>();

    @Override
    public void handleRow(ProcedureRequest request) throws ProcessingException {
        // prepare must run first, because every later step reads catalogConnection or
        // requestProperties.
        super.prepare(request);

        String catalogName = StringUtil.defaultIfEmpty(request.getParameter("CatalogName"),
                this.catalogConnection.getCatalog());

        String tableName = request.getParameter("TableName");

        // A request for WorkItemIds alone is answered from its local definition file and returns
        // before the project check and URL building, so it works even when the catalog names no
        // project.
        if (StringUtil.isEqual(tableName, "WorkItemIds")) {
            MetadataHelper.writeTable(MetadataHelper.loadTable(catalogName, "Analytics", "WorkItemIds",
                    "Analytics_WorkItemIds.rsd", this.catalogConnection), request);
            return;
        }

        AzureDevOpsConnector connector = new AzureDevOpsConnector();
        connector.configure(request, this.catalogConnection, requestProperties);

        String projectName = ProjectCatalogs.getProjectName(catalogName,
                this.catalogConnection.getProperty("CustomizedDefaultCatalogName"));
        // The cloud URL needs a project segment, so without a project name the request fails with
        // a metadata error before anything is queried.
        if (StringUtil.isNullOrEmpty(projectName)) {
            throw ErrorFactory.create(new ErrorDetail(ErrorType.METADATA,
                    "The catalog must be set to a project name in order to perform this operation."));
        }

        String url;
        // On-premise servers use the connection's url property unchanged; otherwise the URL is
        // assembled from the encoded organization and project, e.g. Organization org1 and project
        // ProjA give a path ending in /org1/ProjA/_odata/v4.0-preview/.
        if (StringUtil.isEqual(this.catalogConnection.getProperty("AzureDevOpsEdition"),
                "AzureDevOps OnPremise"))
            // OnPremise
            url = this.catalogConnection.getProperty("url");
        else
            url = "https://analytics.dev.azure.com/"
                    + StringUtil.urlEncode(this.catalogConnection.getProperty("Organization")) + "/"
                    + StringUtil.urlEncode(projectName) + "/_odata/v4.0-preview/";

        // Stored in requestProperties so that the inherited execution below targets this service
        // URL.
        requestProperties.setValue("url", url);

        try {
            // The lookup is limited to the Analytics schema and the requested table name; any
            // failure here, checked or unchecked, is rewrapped as a processing error.
            TableInfo[] tables = this.catalogConnection.findTables(catalogName, "Analytics", tableName);
            for (int i = 0; i < tables.length; i++) {
            	TableInfo rsdTable = tables[i];
                this.entities.put(rsdTable.getAttribute("entity"), rsdTable);
            }
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }

        // These three inherited flags are cleared after the definitions are loaded and before
        // super.execute, which runs with them.
        this.detectSchema = false;

        ignoreTableNameCase = false;

        sendTableNameInput = false;

        super.execute(request);

        // When no table name was given, WorkItemIds is appended after the OData-derived tables, so
        // a full listing includes it as well.
        if (StringUtil.isNullOrEmpty(tableName)) {
            MetadataHelper.writeTable(MetadataHelper.loadTable(catalogName, "Analytics",
                    "WorkItemIds", "Analytics_WorkItemIds.rsd", this.catalogConnection), request);
        }
    }

    @Override
    protected void writeEntity(OutputWriter out, ProcedureRequest req, String entityTemplate, EntityInfo entity,
            EntityArgument arg, HttpRequest hr, String odataUrl) throws ProcessingException {
        // Entities without a stored definition are skipped, so only tables found in the Analytics
        // schema are written, and the stored content replaces the template passed in.
        if (this.entities.containsKey(entity.name)) {
            String rsdEntity = this.entities.get(entity.name).getContent();

            super.writeEntity(out, req, rsdEntity, entity, arg, hr, odataUrl);
            // The inherited attributes collection is emptied after each written entity, so the
            // next entity starts with it empty.
            this.attributes.clear();
        }
    }

    /**
     * annotate the relational columns , add dimension information for those columns
     */
    @Override
    protected void annotateColumn(ColumnMeta column) throws ProcessingException {
        // Excluded columns and ParentReference get no OLAP annotations but still receive the
        // standard-column flag and the base annotation below.
        if (!column.excluded && !StringUtil.isEqual("ParentReference", column.name)) {
            // Only these five numeric types become measures with blank dimension and hierarchy
            // names; types such as SMALLINT or BIT match no branch and get no OLAP annotations.
            if (column.dataType == Types.BIGINT || column.dataType == Types.DECIMAL || column.dataType == Types.DOUBLE
                    || column.dataType == Types.INTEGER || column.dataType == Types.FLOAT) {
                // measure
                this.columnAnnotations.put("OLAPType", "Measure");
                this.columnAnnotations.put("DIMENSION_UNIQUE_NAME", "");
                this.columnAnnotations.put("HIERARCHY_UNIQUE_NAME", "");
            } else if (column.dataType == Types.DATE) {
                this.columnAnnotations.put("OLAPType", "Dimension");
                this.columnAnnotations.put("DIMENSION_UNIQUE_NAME", "DATE");
                this.columnAnnotations.put("HIERARCHY_UNIQUE_NAME", "DATE");
            } else if (column.dataType == Types.TIMESTAMP) {
                this.columnAnnotations.put("OLAPType", "Dimension");
                this.columnAnnotations.put("DIMENSION_UNIQUE_NAME", "DATETIME");
                this.columnAnnotations.put("HIERARCHY_UNIQUE_NAME", "DATETIME");
            } else if (column.dataType == Types.VARCHAR) {
                // The name tests run in order and the first match wins: ParentWorkItem goes to the
                // WorkItem hierarchy, AreaLevel3 to dimension AreaLevel under Area, CompletedYear
                // to DateTime, and any other text column becomes its own dimension under a
                // hierarchy named after its table.
                this.columnAnnotations.put("OLAPType", "Dimension");
                if (StringUtil.endsWith(column.name, "WorkItem", true)) {
                    this.columnAnnotations.put("DIMENSION_UNIQUE_NAME", column.name);
                    this.columnAnnotations.put("HIERARCHY_UNIQUE_NAME", "WorkItem");
                } else if (StringUtil.endsWith(column.name, "LinkType", true)) {
                    this.columnAnnotations.put("DIMENSION_UNIQUE_NAME", column.name);
                    this.columnAnnotations.put("HIERARCHY_UNIQUE_NAME", "LinkType");
                } else if (StringUtil.endsWith(column.name, "AutomatedTest", true)) {
                    this.columnAnnotations.put("DIMENSION_UNIQUE_NAME", column.name);
                    this.columnAnnotations.put("HIERARCHY_UNIQUE_NAME", "AutomatedTest");
                } else if (StringUtil.contains(column.name, "AreaLevel", true)) {
                    this.columnAnnotations.put("DIMENSION_UNIQUE_NAME", "AreaLevel");
                    this.columnAnnotations.put("HIERARCHY_UNIQUE_NAME", "Area");
                } else if (StringUtil.contains(column.name, "IterationLevel", true)) {
                    this.columnAnnotations.put("DIMENSION_UNIQUE_NAME", "IterationLevel");
                    this.columnAnnotations.put("HIERARCHY_UNIQUE_NAME", "Iteration");
                } else if (StringUtil.endsWith(column.name, "Day", true)
                        || StringUtil.endsWith(column.name, "Month", true)
                        || StringUtil.endsWith(column.name, "Year", true)) {
                    this.columnAnnotations.put("DIMENSION_UNIQUE_NAME", "DateTime");
                    this.columnAnnotations.put("HIERARCHY_UNIQUE_NAME", "DateTime");
                } else {
                    this.columnAnnotations.put("DIMENSION_UNIQUE_NAME", column.name);
                    this.columnAnnotations.put("HIERARCHY_UNIQUE_NAME", column.tableName);
                }
            }
        }

        // The metadata table is created on demand, so the entry below can always be stored even
        // for columns that arrived without metadata.
        column.annotated = true;

        // add Metadata field "IsStandardColumn" to the column
        if (column.metadata == null)
            column.metadata = new Hashtable<String, String>();

        // Custom_Risk, for example, is marked "false", while Title is marked "true".
        if (StringUtil.startsWith(column.name, "Custom_")) {
            column.metadata.put("IsStandardColumn", "false");
        } else {
            column.metadata.put("IsStandardColumn", "true");
        }

        // Delegated last, so the base step runs after columnAnnotations and metadata are filled.
        super.annotateColumn(column);
    }
}
