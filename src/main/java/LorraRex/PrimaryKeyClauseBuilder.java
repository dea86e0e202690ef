/*
 * Builds a PRIMARY KEY constraint clause from the columns flagged primaryKey, quoted by a private
 * copy of the dialect. It returns null when no column is flagged.
 */
package LorraRex;

class PrimaryKeyClauseBuilder extends ConstraintBuilder {

	private TableName table;
	private SqlDialect dialect;

	public PrimaryKeyClauseBuilder(SqlDialect dialect) {
		if (dialect == null)
			this.dialect = SqlDialect.DEFAULT.copy();
		else
			this.dialect = dialect.copy();
	}

	public void setTable(TableName table) {
		this.table = table;
	}

	@Override
	public String buildPrimaryKeyClause(ParameterList<ColumnDataType> cols)
			throws Exception {
		StringBuilder keyColumns = new StringBuilder();

		for (ColumnDataType def : cols) {
			if (def.primaryKey) {
				if (keyColumns.length() > 0)
					keyColumns.append(", ");
				keyColumns.append(dialect.quote(def.columnName));
			}
		}

		if (keyColumns.length() > 0) {
			StringBuilder sql = new StringBuilder();

			sql.append("CONSTRAINT pk_");
			// The name is pk_ plus 8 hash characters of "table_cols" plus 8 characters of a new
			// id. With no table set, the text hashed is "_" plus the columns, and two calls with
			// the same columns still give different names.
			String hash =
					StringUtil.hash(((((table != null) ? table.getName()
							: "") + "_") + keyColumns.toString()));

			sql.append(hash.substring(0, 8));
			sql.append("_" + StringUtil.newId().substring(0, 8));
			sql.append(" PRIMARY KEY(").append(keyColumns.toString())
					.append(")");

			return sql.toString();
		} else {
			return null;
		}
	}
}
