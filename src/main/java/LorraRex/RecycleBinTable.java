package LorraRex;

/**
 * Lists deleted work items from the Azure DevOps recycle bin. A ChangedDate comparison is applied
 * to each row's deleteddate on the client.
 */
public class RecycleBinTable extends RestTable {
	private DateValue deletedDateBound;
	private ComparisonOperator operator;
	private int operandOrder = 0;

	@Override
	public void initQuery() throws ProcessingException {

		// Only the WorkItems table is supported here.
		if (!Util.equalsIgnoreCase(table.getName(),"WorkItems"))
			throw QueryErrors.create(
					ErrorType.SQL, 393220, "{0} is not supported by this table",
					new Object[] { ProcedureParser.quoteName(statement.getName()) });

		String instance = ((AzureDevOpsQuery) source).getBaseUrl();
		String project = ((AzureDevOpsQuery) source).getProjectName();

		ComparisonExpression expr = null;

		String date = null;

		// Uses the first ChangedDate comparison found along the top-level AND chain. The lookup
		// also sets operator and operandOrder for filterRow.
		expr = findDateComparison(statement.getQuery()
				.getWhere(), "ChangedDate");
		date = extractDateValue(expr, "ChangedDate");
		if (!Util.isNullOrEmpty(date))
			deletedDateBound = DateValue.parse(date);

		url =
				Util.format("https://"
						+ "dev.azure.com/{0}/" + "{1}" +
						"/_apis/wit/recyclebin?api-version=" + getApiVersion()
						+ "-preview.1",
						new String[] { Util.urlEncode(instance),
								Util.urlEncode(project) });

		// When a date bound exists, the list endpoint is called first and its ids are added to the
		// same URL. A null result appends "ids=null".
		if (deletedDateBound != null)
			url += "&ids=" + fetchRecycledIds();

		rowPath = "/json/value";
	}

	@Override
	public void filterRow(ResultRow row) throws ProcessingException {

		boolean skipRow = false;

		if (!Util.isNullOrEmpty(row.get("deleteddate"))) {
			DateValue dt = DateValue.parse(row.get("deleteddate"));

			int result = 0;
			// operandOrder 1 means the date literal was on the left, so the comparison is flipped
			// to keep the column-first meaning.
			if (operandOrder == 0)
				result = dt.compareTo(deletedDateBound);
			else
				result = deletedDateBound.compareTo(dt);

			// Skips rows that fail the bound. For example, a bound of ChangedDate > D with result
			// <= 0 means deleteddate <= D, so the row is dropped. EQUAL never skips a row.
			if (result <= 0 &&
					(operator == ComparisonOperator.BIGGER_EQUAL ||
							operator == ComparisonOperator.BIGGER)) {
				skipRow = true;
			} else if (result >= 0 &&
					(operator == ComparisonOperator.SMALLER_EQUAL ||
							operator == ComparisonOperator.SMALLER)) {
				skipRow = true;
			}
		}

		if (!skipRow)
			super.filterRow(row);
	}

	private String fetchRecycledIds() throws ProcessingException {
		HttpRequest wr =
				new HttpRequest(provider, connection.getSettings());

		wr.setUrl(url);
		wr.setContentType("application/json");
		HttpConnection cc = new HttpConnection(wr);

		String responseText = "";

		try {
			HttpExecutor trace =
					new HttpExecutor();
			responseText = trace.execute(cc, "GET");
		} finally {
			cc.close();
		}

		JsonNavigator jsonNav =
				new JsonNavigator();
		jsonNav.setLenient(true);
		jsonNav.load(responseText);
		jsonNav.parse();
		// A message in the response means the service returned an error. Its type and message are
		// thrown.
		if (jsonNav.hasPath("/json/message")) {
			jsonNav.moveTo("/json/message");
			String message = jsonNav.getValue();
			jsonNav.moveTo("/json/typeName");

			ErrorDetail errorDetail =
					new ErrorDetail(
							Util.shortTypeName(jsonNav.getValue(), true)
									+ ": " + message);
			throw ErrorFactory.wrap(errorDetail);
		}

		jsonNav.moveTo("/json/count");
		int count = Util.toInt(jsonNav.getValue(), 0);

		if (count == 0)
			return null;

		StringBuilder sb = new StringBuilder();

		// Path indices here are 1-based. The trailing comma is removed after the loop.
		for (int i = 1; i <= count; i++) {
			jsonNav.moveTo("/json/value/[" + i + "]/id");
			sb.append(jsonNav.getValue()).append(",");
		}

		String ids = sb.toString();
		return ids.substring(0, ids.length() - 1);
	}

	public String extractDateValue(ComparisonExpression expr, String columnName) {
		if (expr == null)
			return null;

		// Records the operator even when neither side matches the column.
		operator = expr.getOperator();

		String strDate = null;

		if (expr.getLeft() instanceof ParameterValue &&
				Util.equalsIgnoreCase(((ParameterValue) expr.getLeft()).getName(),
						columnName)
				&& expr.getRight() instanceof ParameterName) {
			strDate = ((ParameterName) expr.getRight()).getValue()
					.asString((String) null);
			operandOrder = 0;
		} else if (expr.getRight() instanceof ParameterValue &&
				Util.equalsIgnoreCase(((ParameterValue) expr.getRight()).getName(),
						columnName)
				&& expr.getLeft() instanceof ParameterName) {
			strDate = ((ParameterName) expr.getLeft()).getValue()
					.asString((String) null);
			operandOrder = 1;
		}

		return strDate;
	}

	public static ComparisonExpression findDateComparison(Expression expr,
			String columnName) {

		if (expr == null)
			return null;

		ComparisonExpression result = null;

		// Only AND is searched. An OR subtree yields nothing, so no bound is applied.
		if (expr instanceof LogicalExpression) {
			LogicalExpression xpr = (LogicalExpression) expr;

			if (xpr.getOperator() == LogicalOperator.And) {
				result =
						findDateComparison(xpr.getLeft(), columnName);

				if (result == null)
					result =
							findDateComparison(xpr.getRight(), columnName);
			}

		} else if (expr instanceof ComparisonExpression) {
			ComparisonExpression ce = (ComparisonExpression) expr;

			// The column name can be on either side, but the other side must be a literal.
			if (isComparisonOp(ce.getOperator()) && (ce.getLeft() instanceof ParameterValue) &&
					(Util.equalsIgnoreCase(
							((ParameterValue) ce.getLeft()).getName(),
							columnName)) &&
					(ce.getRight() instanceof ParameterName)) {
				result = ce;
			} else if (isComparisonOp(ce.getOperator()) &&
					(ce.getRight() instanceof ParameterValue) &&
					(Util.equalsIgnoreCase(
							((ParameterValue) ce.getRight()).getName(),
							columnName)) &&
					(ce.getLeft() instanceof ParameterName)) {
				result = ce;
			}
		}

		return result;
	}

	private static boolean isComparisonOp(ComparisonOperator op) {
		if (op == ComparisonOperator.EQUAL || op == ComparisonOperator.BIGGER_EQUAL ||
				op == ComparisonOperator.SMALLER_EQUAL ||
				op == ComparisonOperator.BIGGER || op == ComparisonOperator.SMALLER)
			return true;
		else
			return false;
	}
}
