package LorraRex;

/**
 * Chooses a handler by operation name, with separate handlers for the "Analytics" schema.
 */
public class MetadataOperation extends OperationBase implements ProcedureInterface {

	@Override
	public void handleRow(ProcedureRequest op) throws ProcessingException {
		String operationName = op.getParameter("operationname");
		ConnectionInfo sc = (ConnectionInfo) op.getObject("connection");
		String schemaName = StringUtil.defaultIfEmpty(op.getParameter("SchemaName"),
				sc.getSchema());

		// When neither the row nor the connection names a schema, it is taken from the resolved
		// table if there is one.
		if (StringUtil.isNullOrEmpty(schemaName)) {
			super.resolveTable(op);

			if (this.table != null) {
				// Determine the schema from the virtual table
				schemaName = this.table.getDefinition().getSource().getSchemaName();
			}
		}

		if (StringUtil.equalsIgnoreCase("ListViews", operationName)) {
			if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")) {
				op.setHandler(new AnalyticsMetadataTable());
			} else {
				op.setHandler(new WorkItemViewsProvider());
			}
		} else if (StringUtil.equalsIgnoreCase("ListColumns", operationName)) {
			if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")) {
				op.setHandler(new AnalyticsProvider());
			} else {
				op.setHandler(new WorkItemTable());
			}
		} else if (StringUtil.equalsIgnoreCase("TestConnection", operationName)) {
			if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")) {
				op.setHandler(new AnalyticsConnectionTester());
			} else {
				op.setHandler(new ConnectionTester());
			}
		} else if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")
				&& !StringUtil.equalsIgnoreCase(op.getParameter("table"), "WorkItemIds")) {
			op.setHandler(new AnalyticsQueryHandler());
		} else {
			// GETDELETED goes to the recycle bin; SELECT on GitBranches and UPDATE on
			// BuildDefinitions go to their JSON source.
			QueryRequest command = (QueryRequest) op.getObject("command");
			OperationType type = command == null ? null : command.getOperation();
			String table = op.getParameter("table");
			op.setHandler(type == OperationType.GETDELETED ? new RecycleBinTable()
					: (type == OperationType.SELECT && StringUtil.equalsIgnoreCase(table, "GitBranches"))
					|| (type == OperationType.UPDATE && StringUtil.equalsIgnoreCase(table, "BuildDefinitions"))
					? new BuildDefinitionSource() : new QueryHandler());
		}
	}

	@Override
	public String getName() {
		return null;
	}

}
