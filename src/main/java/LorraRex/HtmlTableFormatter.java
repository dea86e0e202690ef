/*
 * Renders rows as one HTML page holding a single table, buffering text in output and writing it to
 * the context's output stream after each row and at finish. The first writeRows call writes the
 * page head, opens the table and builds the header row from that row's names, which fixes
 * columnNames for every later row. The flags headerWritten and tableOpened keep the head and the
 * table tag to one copy each. finish writes any of these still missing, so a response with no rows
 * is still a complete page. initResponse must run first: it sets the Content-Type header and the
 * ex_non_rss flag that headerRow reads.
 */
package LorraRex;

import java.util.Vector;

public class HtmlTableFormatter extends OutputFormatter {
	private boolean tableOpened = false;
	private boolean excludeNonRss = false;
	private boolean headerWritten = false;
	/**
	 * Stays null until the first row arrives; headerRow fills it and dataRow reads it, so every
	 * data row uses the columns chosen from the first row.
	 */
	private Vector columnNames = null;
	private Vector fieldNames = null;
	private StringBuffer output = new StringBuffer();

	private String headerRow(BaseContext context) throws ProcessingException {
		StringBuilder sb = new StringBuilder();
		sb.append("<tr>");

		if (hasFieldList)
			fieldNames = getFieldList();
		else
			fieldNames = context.getNames((String) null, false);

		for (int i = 0; i < fieldNames.size(); i++) {
			String fn = (String) fieldNames.elementAt(i);
			FieldInfo f = StringUtil.parseField(fn);
			if (f == null)
				continue;
			// Fields with the "rss" prefix are dropped from the columns when excludeNonRss is set.
			if ((f.prefix != null)
					&& (f.prefix.equals("rss") && excludeNonRss == true)) {
				continue;
			}

			// When columns are selected, a field is kept only if its parsed name is listed or "*"
			// is listed; an empty selection keeps every field.
			if ((selectedColumns.size() > 0) && (!selectedColumns.containsKey(f.name))
					&& (!selectedColumns.containsKey("*"))) {
				continue;
			}
			// Stores the unparsed field string, not f.name, because cellValue looks values up by
			// this exact string.
			columnNames.add(fn);
			appendHeaderCell(sb, f);
		}
		sb.append("</tr>\n");
		return sb.toString();
	}

	private void appendHeaderCell(StringBuilder sb, FieldInfo f) {
		String caption = f.name;
		if (this.useRawNames == false)
			caption = StringUtil.defaultIfEmpty(getCaption(f.name), caption);
		sb.append("<th>").append(StringUtil.htmlEncode(caption)).append("</th>");
	}

	private String dataRow(BaseContext context) throws ProcessingException {
		StringBuilder sb = new StringBuilder();
		sb.append("<tr>");

		for (int i = 0; ((columnNames != null) && (i < columnNames.size())); i++) {
			String value = cellValue(context,
					(String) columnNames.elementAt(i));
			sb.append("<td>").append(StringUtil.htmlEncode(value)).append("</td>");
		}
		sb.append("</tr>\n");
		return sb.toString();
	}

	private String cellValue(BaseContext context, String fieldName)
			throws ProcessingException {
		String mask = getFormat(fieldName);
		String tempVal = joinValues(context.getValues(fieldName, true));

		// The format mask is applied only when both the mask and the joined value are non-empty;
		// otherwise the raw text is used.
		if (!StringUtil.isNullOrEmpty(mask)
				&& !StringUtil.isNullOrEmpty(tempVal))
			tempVal = applyFormat(tempVal, mask);

		return tempVal;
	}

	private void writeHead(ContextHolder context) {
		String css = null;

		boolean useEmbeddedStyle = true;
		BaseContext profile = ((context != null) ? context.lookupItem("_profile")
				: null);
		if (profile != null) {
			try {
				// A non-null stylesheet value switches the page from the embedded style to a
				// linked sheet; any exception while reading it leaves the embedded style in place.
				css = StringUtil.normalize(profile.getValue("htmlcsssheet"));
				if (css != null)
					useEmbeddedStyle = false;
			} catch (Exception ex) {
			}
		}

		output.append("<html>\n");
		output.append(
				"<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf8\" />");

		if (useEmbeddedStyle)
			output.append(
					"<style>table, td, th { font-family:verdana, arial; font-size:.85em; padding: 3; border:1px solid gainsboro; border-collapse: collapse} </style>\n");

		else
			output.append(
					"<link href=\"" + css + "\" rel=\"stylesheet\" type=\"text/css\"></link>");

		output.append("</head>\n");
		output.append("<body>\n");
	}

	@Override
	public void writeRows(ContextHolder context, BaseContext row)
			throws ProcessingException {
		if (headerWritten == false) {
			writeHead(context);
			headerWritten = true;
		}

		if (tableOpened == false) {
			output.append("<table>");
			tableOpened = true;
		}
		// The header row is emitted once, taken from the names of the first row.
		if (columnNames == null) {
			columnNames = new Vector();
			output.append(headerRow(row));
		}
		output.append(dataRow(row));

		flushBuffer(context);
	}

	protected void flushBuffer(ContextHolder context)
			throws ProcessingException {
		try {
			byte[] writeBuffer = StringUtil
					.toBytes(output.toString());
			if (context.outputStream != null) {
				context.outputStream.write(writeBuffer);
				context.outputStream.flush();
			}
			// The buffer is replaced even when there is no output stream, so buffered text is
			// dropped rather than sent twice.
			output = new StringBuffer();
		} catch (Exception e) {
			throw new ProcessingException("rsb:html_repsonse",
					"Unable to write HTML to the response." +
							"The write failed because of the following error." +
							StringUtil.describe(e));
		}
	}

	/**
	 * A null or empty vector gives "", and a single value is normalized but not escaped. Two or
	 * more values are joined with commas, with commas inside each value escaped using '/' so the
	 * separators stay unambiguous.
	 */
	private String joinValues(Vector items) {
		String values = "";
		if (items != null)
			if (items.size() == 1)
				values = StringUtil.normalize((String) items.elementAt(0));
			else
				for (int i = 0; i < items.size(); i++) {
					if (i != 0)
						values += ',';

					values +=
							StringUtil.escape((String) items.elementAt(i),
									new char[] { ',' }, '/');
				}

		return values;
	}

	@Override
	public void initResponse(ContextHolder context) throws ProcessingException {
		super.initResponse(context);
		if (context.lookupItem("_httpheaders") != null)
			context.lookupItem("_httpheaders").set("Content-Type", "text/html");

		if (StringUtil.hasFlag("ex_non_rss", context.outputSettings))
			excludeNonRss = true;
	}

	/**
	 * Closes the table and the page, writing the head and an empty table when no row came.
	 */
	@Override
	public void finish(ContextHolder context) throws ProcessingException {
		if (headerWritten == false) {
			writeHead(context);
			headerWritten = true;
		}
		if (tableOpened == false) {
			output.append("<table>");
			tableOpened = true;
		}
		output.append("</table>\n</body>\n</html>\n");
		flushBuffer(context);
	}
}
