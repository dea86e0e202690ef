/*
 * Answers a schema-listing procedure by pushing one output row per catalog and schema pair.
 * handleRow picks the requested catalog, falls back to the connection's catalog, or iterates every
 * catalog from ProjectCatalogs when neither is set. loadSchema then chooses by schema. The default
 * catalog yields only Information. A project catalog with no schema yields Analytics, Project and
 * one row per git repository, fetched by a REST call. A named schema goes to loadSchemaForName,
 * which uses resolveSchemaKind to classify it. Before fetchMetadata is called, the inherited
 * fields resultPath, method and url are assigned.
 */
package LorraRex;

public class RepositoryCatalog extends BaseProcedure implements ProcedureInterface
{
  @Override
  public void handleRow(ProcedureRequest request) throws ProcessingException
  {
    // initialize runs before connection or settings are read below.
    this.initialize(request);

    // An empty CatalogName parameter falls back to the connection's catalog.
    String catalog = StringUtil.defaultIfEmpty(request.getParameter("CatalogName"), connection.getCatalog());
    String defaultCatalogName = connection.getProperty("CustomizedDefaultCatalogName");
    String userViews = connection.getProperty("UserViewsSchemaName");

    // With no catalog at all, each catalog from ProjectCatalogs is loaded in turn into the same
    // request, so their rows accumulate.
    if (StringUtil.isNullOrEmpty(catalog))
    {
      ProjectCatalogs defaultCatalog = new ProjectCatalogs();
      ResultRow[] catalogs = request.callProcedure(defaultCatalog, request.getContext());
      for (int i = 0; i < catalogs.length; i++)
      {
        catalog = catalogs[i].getValue("BaseCatalogName");
        this.loadSchema(request, catalog, defaultCatalogName, userViews);
      }
    }
    else
    {
      this.loadSchema(request, catalog, defaultCatalogName, userViews);
    }
  }

  private void loadSchema(ProcedureRequest request, String catalog, String defaultCatalogName, String userViews) throws ProcessingException
  {
    // An empty SchemaName parameter falls back to the connection's schema.
    String schema = StringUtil.defaultIfEmpty(request.getParameter("SchemaName"), connection.getSchema());
    // The default catalog exposes only Information, and only for an empty or Information schema.
    // Any other schema there pushes no rows.
    if (ProjectCatalogs.isDefaultCatalog(catalog, defaultCatalogName))
    {
      if (StringUtil.isNullOrEmpty(schema) || StringUtil.equalsIgnoreCase(schema, "Information"))
      {
        this.setContext(request, catalog, "Information");
      }
    }
    else if (StringUtil.isNullOrEmpty(schema))
    {
      // With no schema, the two fixed schemas are pushed before the repository rows.
      this.setContext(request, catalog, "Analytics");
      this.setContext(request, catalog, "Project");

      // The request is a GET whose result rows are read from /json/value.
      resultPath = "/json/value";
      method = "get";
      // The url setting replaces the base address. When it is empty or missing, the built-in host
      // is used.
      String protocol = this.settings.getValue("url");
      if (StringUtil.isNullOrEmpty(protocol))
        protocol = "https://dev.azure.com";
      String project = ProjectCatalogs.getProjectName(catalog, defaultCatalogName);
      if (StringUtil.isNullOrEmpty(project))
      {
        throw ErrorFactory.create(new ErrorDetail(ErrorType.METADATA, "The catalog must be set to a project name in order to perform this operation."));
      }
      // Organization and project are URL-encoded into path segments, and the API version comes
      // from getApiVersion.
      url = protocol + '/' + StringUtil.urlEncode(this.settings.getValue("Organization")) + '/' + StringUtil.urlEncode(project) + "/_apis/git/repositories?api-version=" + this.getApiVersion();
      ResultRow[] ds = this.fetchMetadata();
      for (int i = 0; i < ds.length; i++)
      {
        // The repository id is set as an output just before its row is pushed, so each row carries
        // its own repository's id.
        request.setOutput("other:repositoryId", ds[i].getValue("id"));
        this.setContext(request, catalog, ds[i].getValue("name"));
      }
    }
    else
    {
      // An explicit schema is classified first, then handled by kind.
      String schemaType = resolveSchemaKind(schema, userViews);
      this.loadSchemaForName(request, schemaType, catalog, schema, defaultCatalogName, userViews);
    }
  }

  @Override
  public String getName()
  {
    return "";
  }

  /**
   * Sets the catalog and schema outputs and pushes them as one row. Each call yields exactly one
   * result row.
   */
  private void setContext(ProcedureRequest request, String catalog, String schema) throws ProcessingException
  {
    request.setOutput("BaseCatalogName", catalog);
    request.setOutput("BaseSchemaName", schema);
    request.pushRow();
  }

  /**
   * Fixed names match case-insensitively. The user-views schema is the property value when set and
   * the literal UserViews otherwise. With userViews "Mine", "mine" gives UserViews while
   * "UserViews" falls through to Repository.
   */
  public static String resolveSchemaKind(String schema, String userViews)
  {
    if (StringUtil.equalsIgnoreCase(schema, "Information"))
      return "Information";
    if (StringUtil.equalsIgnoreCase(schema, "Project"))
      return "Project";
    if (StringUtil.equalsIgnoreCase(schema, "Analytics"))
      return "Analytics";
    if (StringUtil.isNullOrEmpty(userViews))
    {
      if (StringUtil.equalsIgnoreCase(schema, "UserViews"))
        return "UserViews";
    }
    else if (StringUtil.equalsIgnoreCase(schema, userViews))
    {
      return "UserViews";
    }
    return "Repository";
  }

  /**
   * Returns the name only when it resolves to Repository. Null input or a reserved name gives
   * null.
   */
  public static String repositoryOrNull(String schemaName, String userViews)
  {
    if (schemaName == null)
      return null;
    String kind = resolveSchemaKind(schemaName, userViews);
    return StringUtil.equalsIgnoreCase(kind, "Repository") ? schemaName : null;
  }

  private void loadSchemaForName(ProcedureRequest request, String schemaKind, String catalog, String schema, String defaultCatalogName, String userViews) throws ProcessingException
  {
    // The Information and UserViews kinds push no rows here.
    if (schemaKind.equals("Project"))
    {
      this.setContext(request, catalog, "Project");
    }
    else if (schemaKind.equals("Analytics"))
    {
      this.setContext(request, catalog, "Analytics");
    }
    else if (schemaKind.equals("Repository"))
    {
      String repositoryName = repositoryOrNull(schema, userViews);
      if (StringUtil.isNullOrEmpty(repositoryName))
      {
        throw ErrorFactory.create(ErrorType.METADATA, "The schema must be set to a repository name in order to perform this operation.", new Object[0]);
      }
      resultPath = "/json/value";
      method = "get";
      String protocol = this.settings.getValue("url");
      if (StringUtil.isNullOrEmpty(protocol))
        protocol = "https://dev.azure.com";
      String project = ProjectCatalogs.getProjectName(catalog, defaultCatalogName);
      if (StringUtil.isNullOrEmpty(project))
      {
        throw ErrorFactory.create(new ErrorDetail(ErrorType.METADATA, "The catalog must be set to a project name in order to perform this operation."));
      }
      url = protocol + '/' + StringUtil.urlEncode(this.settings.getValue("Organization")) + '/' + StringUtil.urlEncode(project) + "/_apis/git/repositories?api-version=" + this.getApiVersion();
      ResultRow[] ds = this.fetchMetadata();
      // A GUID selects the repository by id, anything else by name.
      String keyName = "name";
      if (new RegexPattern("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(repositoryName))
        keyName = "id";
      // Every repository whose chosen key matches, ignoring case, pushes a row. A name that
      // matches none pushes nothing and raises no error.
      for (int i = 0; i < ds.length; i++)
      {
        if (StringUtil.equalsIgnoreCase(ds[i].getValue(keyName), repositoryName))
        {
          request.setOutput("other:repositoryId", ds[i].getValue("id"));
          this.setContext(request, catalog, ds[i].getValue("name"));
        }
      }
    }
  }
}
