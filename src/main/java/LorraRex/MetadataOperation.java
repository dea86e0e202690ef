package LorraRex;

/**
 * Chooses a handler by operation name, with separate handlers for the "Analytics" schema.
 */
public class MetadataOperation extends OperationBase implements OperationProvider {

	@Override
	public void handleRow(Operation op) throws ScriptException {
		String operationName = op.getString("operationname");
		ConnectionInfo sc = (ConnectionInfo) op.getObject("connection");
		String schemaName = StringUtil.firstNonEmpty(op.getString("SchemaName"),
				sc.getDefaultSchema());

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
				op.setHandler(new AnalyticsViewLister());
			} else {
				op.setHandler(new ViewLister());
			}
		} else if (StringUtil.equalsIgnoreCase("ListColumns", operationName)) {
			if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")) {
				op.setHandler(new AnalyticsColumnLister());
			} else {
				op.setHandler(new ColumnLister());
			}
		} else if (StringUtil.equalsIgnoreCase("TestConnection", operationName)) {
			if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")) {
				op.setHandler(new AnalyticsConnectionTester());
			} else {
				op.setHandler(new ConnectionTester());
			}
		} else if (StringUtil.equalsIgnoreCase(schemaName, "Analytics")
				&& !StringUtil.equalsIgnoreCase(op.getString("table"), "WorkItemIds")) {
			op.setHandler(new AnalyticsQueryHandler());
		} else {
			op.setHandler(new QueryHandler());
		}
	}

	@Override
	public String getName() {
		return null;
	}

}
