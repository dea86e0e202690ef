/*
 * Delegates every call to one SqlReader created by the constructor, with SyntaxRules when given,
 * and holds no state of its own. toSql is a static pass-through that needs no reader.
 */
package LorraRex;

public final class ResultCursor {

	private final SqlReader reader;

	public ResultCursor(String source) {
		reader = new SqlReader(source);
	}

	public ResultCursor(String source, SyntaxRules syntax) {
		reader = new SqlReader(source, syntax);
	}

	public boolean hasMore() {
		return reader.hasMore();
	}
	public DataType peek() throws Exception {
		return reader.peek();
	}

	public DataType[] peek(int max) throws Exception {
		return reader.peek(max);
	}

	public DataType read() throws Exception {
		return reader.read();
	}
	public DataType readLast() throws Exception {
		return reader.readLast();
	}
	/**
	 * Returns the exception from the reader rather than throwing it, so the caller decides whether
	 * to throw.
	 */
	public Exception syntaxError(String message) throws Exception {
		return reader.syntaxError(message);
	}
	public void readIf(String optional) throws Exception {
		reader.readIf(optional);
	}

	public void expect(String expected) throws Exception {
		reader.expect(expected);
	}

	public int getCount() throws Exception {
		return reader.getCount();
	}

	public int getTotalCount() throws Exception {
		return reader.getTotalCount();
	}

	public void setLimit(int value) {
		reader.setLimit(value);
	}

	public DataType getMetadata() {
		return reader.getMetadata();
	}

	public String getLabel() {
		return reader.getLabel();
	}

	public String getValue() {
		return reader.getValue();
	}

	public void close() throws Exception {
		reader.close();
	}

	public static String toSql(CellValue value, SqlDialect dialect) {
		return SqlReader.toSql(value, dialect);
	}

}
