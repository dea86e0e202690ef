package LorraRex;

/**
 * Passes every call straight to a single SqlReader over the given source. It holds no state of its
 * own.
 */
public final class ResultCursor {

	private final SqlReader cursor;

	/**
	 * Uses the reader's default syntax rules.
	 */
	public ResultCursor(String source) {
		cursor = new SqlReader(source);
	}

	public ResultCursor(String source, SyntaxRules syntax) {
		cursor = new SqlReader(source, syntax);
	}

	public boolean hasMore() {
		return cursor.hasMore();
	}
	public DataType readNext() throws Exception {
		return cursor.readNext();
	}

	public DataType[] readBatch(int max) throws Exception {
		return cursor.readBatch(max);
	}

	public DataType readFirst() throws Exception {
		return cursor.readFirst();
	}
	public DataType readLast() throws Exception {
		return cursor.readLast();
	}
	public Exception lookupError(String token) throws Exception {
		return cursor.lookupError(token);
	}
	public void setFilter(String filter) throws Exception {
		cursor.setFilter(filter);
	}

	public void setSortOrder(String order) throws Exception {
		cursor.setSortOrder(order);
	}

	public int getCount() throws Exception {
		return cursor.getCount();
	}

	public int getTotalCount() throws Exception {
		return cursor.getTotalCount();
	}

	public void setLimit(int value) {
		cursor.setLimit(value);
	}

	public DataType getMetadata() {
		return cursor.getMetadata();
	}

	public String getLabel() {
		return cursor.getLabel();
	}

	public String getValue() {
		return cursor.getValue();
	}

	public void close() throws Exception {
		cursor.close();
	}

	/**
	 * Shortcut to SqlReader's static literal conversion.
	 */
	public static String toSql(CellValue value, SqlDialect dialect) {
		return SqlReader.toSql(value, dialect);
	}

}
