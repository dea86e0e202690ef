/*
 * Picks the handler for a procedure request from its operation name, its schema and, for data
 * operations, the command type and table. The schema comes from the SchemaName parameter, then the
 * connection, then the definition of the resolved virtual table. The ListViews, ListColumns and
 * TestConnection operations each choose an Analytics or a default handler by schema. Any other
 * request goes to an analytics query handler, a recycle bin table, a JSON source or the general
 * query handler.
 */
package LorraRex;

public class MetadataOperation extends OperationBase implements ProcedureInterface {

	@Override
	public void handleRow(ProcedureRequest request) throws ProcessingException {
		String operationName = request.getParameter("operationname");
		ConnectionInfo connection = (ConnectionInfo) request.getObject("connection");
		// A non-empty SchemaName parameter takes priority over the connection's schema.
		String schemaName = StringUtil.defaultIfEmpty(request.getParameter("SchemaName"),
				connection.getSchema());

		if (StringUtil.isNullOrEmpty(schemaName)) {
			// Runs only when no schema is known yet, so that this.table can supply one.
			super.resolveTable(request);

			if (this.table != null) {
				// Determine the schema from the virtual table
				schemaName = this.table.getDefinition().getSource().getSchemaName();
			}
		}

		// Operation names and the "Analytics" schema are compared without regard to case.
		if (StringUtil.equalsIgnoreCase("ListViews", operationName)) {
			if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")) {
				request.setHandler(new AnalyticsMetadataTable());
			} else {
				request.setHandler(new WorkItemViewsProvider());
			}
		} else if (StringUtil.equalsIgnoreCase("ListColumns", operationName)) {
			if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")) {
				request.setHandler(new AnalyticsProvider());
			} else {
				request.setHandler(new WorkItemTable());
			}
		} else if (StringUtil.equalsIgnoreCase("TestConnection", operationName)) {
			if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")) {
				request.setHandler(new AnalyticsConnectionTester());
			} else {
				request.setHandler(new ConnectionTester());
			}
		} else if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")
				&& !StringUtil.equalsIgnoreCase(request.getParameter("table"), "WorkItemIds")) {
			// In the Analytics schema the WorkItemIds table skips this handler and falls to the
			// command-based choice below.
			request.setHandler(new AnalyticsQueryHandler());
		} else {
			// GETDELETED goes to the recycle bin; SELECT on GitBranches and UPDATE on
			// BuildDefinitions go to their JSON source.
			QueryRequest command = (QueryRequest) request.getObject("command");
			OperationType type = command == null ? null : command.getOperation();
			String table = request.getParameter("table");
			// For example, UPDATE on "buildDefinitions" gets BuildDefinitionSource, while a
			// missing command gives a null type and so QueryHandler.
			request.setHandler(type == OperationType.GETDELETED ? new RecycleBinTable()
					: (type == OperationType.SELECT && StringUtil.equalsIgnoreCase(table, "GitBranches"))
					|| (type == OperationType.UPDATE && StringUtil.equalsIgnoreCase(table, "BuildDefinitions"))
					? new BuildDefinitionSource() : new QueryHandler());
		}
	}

	@Override
	public String getName() {
		// No name is reported for this operation.
		return null;
	}

}
