package LorraRex;

/**
 * The base of a procedure that works on the table its input names (table).
 */
public class OperationBase {
  protected TableInfo table;

  /** Finds the definition of the input's table, or leaves it null when there is none. */
  protected void resolveTable(ProcedureRequest request) throws ProcessingException {
    String name = request.getParameter("table");
    ConnectionInfo connection = (ConnectionInfo) request.getObject("connection");
    // A null or empty table name leaves table null with no metadata lookup; the catalog and schema
    // names come from the same request.
    table = StringUtil.isNullOrEmpty(name) ? null
        : MetadataHelper.getTableMeta(connection, request.getParameter("CatalogName"), request.getParameter("SchemaName"), name, false, false);
  }
}
