/*
 * Parses and holds an UPDATE statement in one of two forms. The first is a list of column = value
 * assignments followed by optional OUTPUT, FROM, WHERE and trailing clauses. The second is a
 * parenthesized column list matched against a SELECT. The table, columns, FROM sources, WHERE
 * condition, OUTPUT clause and sub-select are kept in fields; accept walks them for visitors and
 * copyFrom clones them one by one. Each constructor step consumes tokens from the shared cursor,
 * so they must run in statement order.
 */
package LorraRex;

/**
 * The AST class that represents an UPDATE statement.
 */
public class UpdateStatement extends SqlStatement {

	private SelectQuery selectQuery;

	private ParameterList<ColumnReference> columns;

	private SqlExpression whereClause;

	/**
	 * Starts as an empty list so a statement without FROM still has sources; it is replaced by the
	 * parsed tables when FROM is present.
	 */
	private ParameterList<TableName> fromSources = new ParameterList<TableName>();

	private OutputClause outputClause;
	
	public OutputClause getOutputClause() {
		return outputClause;
	}

	public UpdateStatement(SqlContext context) {
		super(context);
	}

	/**
	 * Create an UPDATE statement from a cursor that contains
	 * a valid UPDATE statement.
	 */
	public UpdateStatement(ResultCursor cursor, SqlContext context) throws Exception {
		super(context);

		// Parsing expects the cursor to be on the UPDATE keyword. read/peek step through
		// tokens relative to it.
		cursor.read();

		DataType token;

		// UPDATE
		parseTable(cursor);

		// After the table name, either SET or an opening parenthesis may follow; anything else is
		// a syntax error that quotes the token.
		token = cursor.peek();
		if (token.matches("SET")) {
			cursor.read();
			// SET followed by ( switches to the column-list-with-SELECT form, which parses no
			// OUTPUT, FROM or WHERE clause.
			if (cursor.peek().matches(DataType.LEFT_PAREN.text))
				parseSetSelect(cursor, context);
			else {
				// set
				parseAssignments(cursor);
				
				//OUTPUT
				outputClause = SqlParser.parseOutputClause(cursor, this);

				// FROM
				if (cursor.peek().matches("FROM")) {
					cursor.read();
					// A throwaway SelectQuery collects the FROM tables, which then become this
					// statement's sources.
					SelectQuery fromParser = new SelectQuery(null);
					SqlParser.parseFromClause(context, fromParser, cursor);
					fromSources = fromParser.getTables();
				}

				// WHERE
				whereClause = SqlParser.parseWhereClause(cursor, this);
				
				SqlParser.parseTrailingClauses(this, cursor);
			}
		} else if (token.matches(DataType.LEFT_PAREN.text)) {
			parseSetSelect(cursor, context);
		} else {
			throw cursor.syntaxError(StringUtil.format("Incorrect syntax near '{0}'.",
					token.text));

		}

	}

	private void parseSetSelect(ResultCursor cursor, SqlContext context) throws Exception {
		// Consumes the opening parenthesis before the column list; the = after the closing
		// parenthesis is optional, so both (a, b) = SELECT ... and (a, b) SELECT ... parse.
		cursor.read();
		columns = SqlParser.parseColumnList(cursor, this);

		// closing parenthesis of the column list
		cursor.expect(DataType.RIGHT_PAREN.text);

		if (cursor.peek().matches("=")) {
			cursor.read();
		}

		// When no SELECT follows, selectQuery stays null and only the column list is kept.
		if (SqlParser.isSelectAhead(cursor)) {
			selectQuery = SqlParser.parseQuery(cursor, context);

			// The SELECT must yield exactly one column per target, so (a, b) with SELECT x, y, z
			// fails; a * on either side is then rejected.
			if (selectQuery.getColumns().size() != columns.size()) {
				throw cursor.syntaxError(StringUtil.format("SQL column count does not match."));
			}

			for (int i = 0; i < columns.size(); i++) {
				if (columns.get(i).getName().equals("*")
						|| selectQuery.getColumns().get(i).getName().equals("*")) {

					throw SqlErrors.create("Column name '*' cannot be used for UPDATE-SELECT query.");
				}
			}
		}
	}

	/**
	 * Accepts a visitor into the object tree.
	 */
	@Override
	public void accept(Visitor visitor) throws Exception {
		// Visits the statement itself first, then the target table, each column, the WHERE
		// condition and the FROM sources, and finally the sub-select through its own accept.
		visitor.visit(this);

		visitor.visit(tableReference);
		for (ColumnReference column : columns) {
			visitor.visit(column);
		}

		visitor.visit(whereClause);
		
		if (fromSources != null) {
			for (TableName source : fromSources) {
				visitor.visit(source);
			}
		}
		
		if(selectQuery != null){
			selectQuery.accept(visitor);
		}

	}

	@Override
	public ParameterList<ColumnReference> getColumns() {
		// Falls back to the base class's columns when none were parsed or set here.
		if (columns != null) {
			return columns;
		}
		return super.getColumns();
	}

	@Override
	public void setColumns(ParameterList<ColumnReference> columns) {
		this.columns = columns;
	}

	/**
	 * Returns the WHERE condition.
	 */
	@Override
	public SqlExpression getWhereClause() {
		return whereClause;
	}

	/**
	 * Sets the WHERE condition.
	 */
	@Override
	public void setWhereClause(SqlExpression whereClause) {
		this.whereClause = whereClause;
	}

	@Override
	public void addWhereClause(SqlExpression whereClause) {
		// Repeated calls AND the conditions together: with a = 1 already present, adding b = 2
		// yields a BinaryCondition of a = 1 And b = 2.
		if (this.whereClause == null) {
			this.whereClause = whereClause;
		} else {
			this.whereClause = new BinaryCondition(this.whereClause,
					LogicalOperator.And, whereClause);
		}
	}

	public SelectQuery getSelectQuery() {
		return selectQuery;
	}



	/**
	 * Returns from clause.
	 */
	public ParameterList<TableName> getFromSources() {
		return this.fromSources;
	}

	/**
	 * Sets from clause.
	 */
	public void setFromSources(ParameterList<TableName> sources) {
		this.fromSources = sources;
	}

	/**
	 * Create a carbon copy of this object.
	 * 
	 * @return object
	 */
	@Override
	public Object clone() {
		// Starts from an instance with a null context and fills every field through copyFrom.
		UpdateStatement clone = new UpdateStatement(null);

		clone.copyFrom(this);

		return clone;
	}

	@Override
	protected void copyFrom(SqlStatement sourceQuery) {
		super.copyFrom(sourceQuery);
		UpdateStatement source = (UpdateStatement) sourceQuery;

		// Each field present in the source is replaced by the result of its clone(); null fields
		// stay null.
		selectQuery = (source.selectQuery == null ? null : (SelectQuery) source.selectQuery
				.clone());

		columns = (source.columns == null ? null : (ParameterList<ColumnReference>) source.columns
				.clone());

		whereClause = (source.whereClause == null ? null : (SqlExpression) source.whereClause
				.clone());

		fromSources = source.fromSources == null ? null : (ParameterList<TableName>) source.fromSources.clone();
		outputClause = source.outputClause == null ? null : (OutputClause)source.outputClause.clone();
	}

	/**
	 * Parses the name of the table to update.
	 */
	private void parseTable(ResultCursor cursor) throws Exception {
		// The parsed name must be non-empty, and tableReference is rebuilt from the parsed
		// catalog, schema and that name.
		TableName table = SqlParser.parseTableName(cursor,
				options);

		String name = table.getName();
		if (StringUtil.isNullOrEmpty(name)) {
			throw cursor.syntaxError(StringUtil
					.format("Expected table name but statement ended prematurely."));
		}

		tableName = name;

		tableReference = TableName.builder(table.getCatalog(),
				table.getSchema(), tableName).build();
	}

	/**
	 * Creates and returns the column=value assignments.
	 */
	private void parseAssignments(ResultCursor cursor) throws Exception {
		columns = new ParameterList<ColumnReference>();

		ParameterValue column;

		while (true) {
			// The token is peeked before parsing only so that an error message can quote where the
			// bad assignment began.
			DataType token = cursor.peek();

			SqlExpression e = SqlParser.parseExpression(cursor, this);
			// Each assignment is parsed as a general expression and accepted only as a comparison
			// with a column on the left and = as the operator, so a > 1 fails the operator check
			// and 1 = a fails the left-side check.
			if (!(e instanceof Comparison)
					|| !(((Comparison) e).getLeft() instanceof ParameterValue)) {

				throw cursor
						.syntaxError(StringUtil
								.format("Expected column=value expression but found '{0}'.",
										token.text));
			}

			if (((Comparison) e).getOperator() != ComparisonOperator.EQUAL) {
				throw cursor.syntaxError(StringUtil.format("Expected '=' but found '{0}'.",
						((Comparison) e).getOperatorText()));
			}

			Comparison be = (Comparison) e;
			ParameterValue lhs = (ParameterValue) be.getLeft();

			// Stored as a ParameterValue carrying the column's table, name and right-hand
			// expression; SET a = 1, t.b = c + 1 gives two entries.
			column = new ParameterValue(lhs.getTable(), lhs.getName(), be.getRight());
			columns.add(column);

			// A comma continues the list; any other token ends it and is left for the OUTPUT, FROM
			// and WHERE parsing.
			if (!cursor.peek().matches(",")) {
				break;
			}
			cursor.read();
		}
	}

}
