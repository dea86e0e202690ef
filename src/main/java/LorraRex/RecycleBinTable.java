/*
 * Queries the work-item recycle bin and filters rows by a ChangedDate comparison. initQuery
 * accepts only the WorkItems table and takes the first ChangedDate comparison found under AND
 * branches of the WHERE clause. extractDateValue records the comparison's operator and side, and a
 * non-empty literal sets deletedDateBound. When that bound is set, fetchRecycledIds calls the base
 * URL first and appends the returned ids to it. processRow then drops rows whose deleteddate fails
 * the bound, and rows without a deleteddate pass.
 */
package LorraRex;

public class RecycleBinTable extends QueryHandler {
	private DateTimeValue deletedDateBound;
	private ComparisonOperator operator;
	/**
	 * 0 when the column is the left operand, 1 when it is the right operand; processRow uses it to
	 * flip the comparison.
	 */
	private int operandOrder = 0;

	@Override
	public void initQuery() throws ProcessingException {

		if (!StringUtil.equalsIgnoreCase(tableMeta.getName(),"WorkItems"))
			throw ErrorFactory.create(
					ErrorType.SQL, 393220, "{0} is not supported by this table",
					new Object[] { ProcedureParser.quoteName(command.getStatement().getName()) });

		String instance = ((AzureDevOpsQuery) query).getBaseUrl();
		String project = ((AzureDevOpsQuery) query).getProjectName();

		Comparison expr = null;

		String date = null;

		expr = findDateComparison(command.getStatement()
				.getWhere().getCondition(), "ChangedDate");
		// Also sets operator and operandOrder as side effects, which processRow depends on.
		date = extractDateValue(expr, "ChangedDate");
		// A missing or empty literal leaves deletedDateBound null, which disables both the id
		// prefetch and the row filter.
		if (!StringUtil.isNullOrEmpty(date))
			deletedDateBound = DateTimeValue.parse(date);

		url =
				StringUtil.format("https://"
						+ "dev.azure.com/{0}/" + "{1}" +
						"/_apis/wit/recyclebin?api-version=" + getApiVersion()
						+ "-preview.1",
						new String[] { StringUtil.urlEncode(instance),
								StringUtil.urlEncode(project) });

		// When a date bound exists, the list endpoint is called first and its ids are added to the
		// same URL; an empty bin adds none, and its empty list is the answer.
		String ids = deletedDateBound == null ? null : fetchRecycledIds();
		if (ids != null)
			url += "&ids=" + ids;

		resultPath = "/json/value";
	}

	@Override
	public void processRow(ResultRow row) throws ProcessingException {

		boolean skipRow = false;

		if (deletedDateBound != null && !StringUtil.isNullOrEmpty(row.getValue("deleteddate"))) {
			DateTimeValue dt = DateTimeValue.parse(row.getValue("deleteddate"));

			int result = 0;
			// For "D > ChangedDate", operandOrder is 1 and result = D.compareTo(dt). The BIGGER
			// rule skips the row when result <= 0, so only rows with deleteddate before D remain,
			// as the expression reads.
			if (operandOrder == 0)
				result = dt.compareTo(deletedDateBound);
			else
				result = deletedDateBound.compareTo(dt);

			// Skips rows that fail the bound. For example, a bound of ChangedDate > D with result
			// <= 0 means deleteddate <= D, so the row is dropped; >= keeps a row at D. EQUAL never
			// skips a row.
			if ((result < 0 && operator == ComparisonOperator.BIGGER_EQUAL) ||
					(result <= 0 && operator == ComparisonOperator.BIGGER)) {
				skipRow = true;
			} else if ((result > 0 && operator == ComparisonOperator.SMALLER_EQUAL) ||
					(result >= 0 && operator == ComparisonOperator.SMALLER)) {
				skipRow = true;
			}
		}

		if (!skipRow)
			super.processRow(row);
	}

	/**
	 * Reads url before ids are appended, so it must run after the base URL is set. A /json/message
	 * in the response becomes an error built from typeName and message. A missing count reads as 0
	 * and gives null. Otherwise ids are read from 1-based value indices and joined with commas,
	 * the trailing comma cut off; a count of 2 gives "id1,id2".
	 */
	private String fetchRecycledIds() throws ProcessingException {
		HttpRequest wr =
				new HttpRequest(connection, null);

		wr.setUrl(url);
		wr.setContentType("application/json");
		prepareRequest(wr);
		HttpConnection cc = new HttpConnection(wr);

		String responseText = "";

		try {
			HttpExecutor trace =
					new HttpExecutor();
			responseText = trace.execute(cc, "GET");
		} finally {
			// The connection is closed even when execute throws.
			cc.close();
		}

		JsonReader jsonNav =
				new JsonReader();
		jsonNav.setLenient(true);
		jsonNav.load(responseText);
		jsonNav.parse();
		if (jsonNav.hasPath("/json/message")) {
			jsonNav.seek("/json/message");
			String message = jsonNav.readValue();
			jsonNav.seek("/json/typeName");

			ErrorDetail errorDetail =
					new ErrorDetail(
							StringUtil.unquote(jsonNav.readValue(), true)
									+ ": " + message);
			throw ErrorFactory.create(errorDetail);
		}

		jsonNav.seek("/json/count");
		int count = StringUtil.toInt(jsonNav.readValue(), 0);

		if (count == 0)
			return null;

		StringBuilder sb = new StringBuilder();

		for (int i = 1; i <= count; i++) {
			jsonNav.seek("/json/value/[" + i + "]/id");
			sb.append(jsonNav.readValue()).append(",");
		}

		String ids = sb.toString();
		return ids.substring(0, ids.length() - 1);
	}

	public String extractDateValue(Comparison expr, String columnName) {
		if (expr == null)
			return null;

		operator = expr.getOperator();

		String strDate = null;

		if (expr.getLeft() instanceof ParameterValue &&
				StringUtil.equalsIgnoreCase(((ParameterValue) expr.getLeft()).getName(),
						columnName)
				&& expr.getRight() instanceof ParameterName) {
			strDate = ((ParameterName) expr.getRight()).getValue()
					.asString((String) null);
			operandOrder = 0;
		} else if (expr.getRight() instanceof ParameterValue &&
				StringUtil.equalsIgnoreCase(((ParameterValue) expr.getRight()).getName(),
						columnName)
				&& expr.getLeft() instanceof ParameterName) {
			strDate = ((ParameterName) expr.getLeft()).getValue()
					.asString((String) null);
			operandOrder = 1;
		}

		return strDate;
	}

	/**
	 * Descends only through AND conditions and tries the left branch first. OR branches and
	 * comparisons without a named column and a literal give null.
	 */
	public static Comparison findDateComparison(SqlExpression expr,
			String columnName) {

		if (expr == null)
			return null;

		Comparison result = null;

		if (expr instanceof BinaryCondition) {
			BinaryCondition xpr = (BinaryCondition) expr;

			if (xpr.getOperator() == LogicalOperator.And) {
				result =
						findDateComparison(xpr.getLeft(), columnName);

				if (result == null)
					result =
							findDateComparison(xpr.getRight(), columnName);
			}

		} else if (expr instanceof Comparison) {
			Comparison ce = (Comparison) expr;

			if (isComparisonOp(ce.getOperator()) && (ce.getLeft() instanceof ParameterValue) &&
					(StringUtil.equalsIgnoreCase(
							((ParameterValue) ce.getLeft()).getName(),
							columnName)) &&
					(ce.getRight() instanceof ParameterName)) {
				result = ce;
			} else if (isComparisonOp(ce.getOperator()) &&
					(ce.getRight() instanceof ParameterValue) &&
					(StringUtil.equalsIgnoreCase(
							((ParameterValue) ce.getRight()).getName(),
							columnName)) &&
					(ce.getLeft() instanceof ParameterName)) {
				result = ce;
			}
		}

		return result;
	}

	/**
	 * Only equality and the four ordering operators qualify; any other operator makes a comparison
	 * ineligible as a date bound.
	 */
	private static boolean isComparisonOp(ComparisonOperator op) {
		if (op == ComparisonOperator.EQUAL || op == ComparisonOperator.BIGGER_EQUAL ||
				op == ComparisonOperator.SMALLER_EQUAL ||
				op == ComparisonOperator.BIGGER || op == ComparisonOperator.SMALLER)
			return true;
		else
			return false;
	}
}
