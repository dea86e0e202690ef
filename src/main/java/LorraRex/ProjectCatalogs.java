package LorraRex;

/**
 * Catalogs are projects. The default catalog (none, or the CustomizedDefaultCatalogName) is not a
 * project: it holds the Information schema only. As a procedure it lists the projects as catalogs
 * (BaseCatalogName).
 */
public class ProjectCatalogs extends BaseProcedure implements ProcedureInterface {
  public static boolean isDefaultCatalog(String catalog, String defaultName) {
    // Null, empty or the default name (ignoring case) all mean the default catalog.
    return StringUtil.isNullOrEmpty(catalog) || StringUtil.equalsIgnoreCase(catalog, defaultName);
  }

  /** The project a catalog stands for, or null for the default catalog. */
  public static String getProjectName(String catalog, String defaultName) {
    return isDefaultCatalog(catalog, defaultName) ? null : catalog;
  }

  public String getName() {
    return "Catalogs";
  }

  public void handleRow(ProcedureRequest request) throws ProcessingException {
    initialize(request);
    String base = StringUtil.defaultIfEmpty(settings.getValue("url"), "https://dev.azure.com");
    url = base + "/" + StringUtil.urlEncode(settings.getValue("Organization")) + "/_apis/projects?api-version=" + getApiVersion();
    // Each element of the answer's value array becomes one row.
    resultPath = "/json/value";
    for (ResultRow project : fetchMetadata()) {
      request.setOutput("BaseCatalogName", project.getValue("name"));
      request.pushRow();
    }
  }
}
