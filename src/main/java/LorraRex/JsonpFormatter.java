/*
 * Streams rows as a JSONP call: initResponse writes the callback name and opens {"data":[, each
 * row adds an array of quoted, escaped values, and finish closes the array, object and call.
 * Columns come from columnSpecs, and a "*" spec sets wildcard. With wildcard set, each row's
 * unseen names are appended to columnNames. The flag first puts commas only between row arrays.
 */
package LorraRex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JsonpFormatter extends JsonOutputFormatter implements CommandRunner {
	public BaseContext profile = null;
	private boolean wildcard = false;
	private Vector columnNames = new Vector();
	private Hashtable columnAliases = new Hashtable();
	private boolean first = true;

	@Override
	public void writeRows(ContextHolder context, BaseContext row)
			throws ProcessingException {
		if (!first) {
			buffer.append(",");
		}
		buffer.append("[");

		if (wildcard) {
			Vector names = row.getNames((String) null, false);
			for (int i = 0; i < names.size(); i++) {
				// Names first seen in a later row extend the list, so later arrays can hold more
				// values than earlier ones.
				if (!columnNames.contains(names.get(i))) {
					columnNames.add(names.get(i));
				}
			}
		}

		boolean count = (selectedColumns.size() > 0);

		// Marks the first emitted cell so commas go only between cells, even when unselected
		// columns are skipped.
		boolean skip = true;
		for (int i = 0; i < columnNames.size(); i++) {
			if (count && !selectedColumns.containsKey(columnNames.get(i))
					&& !selectedColumns.containsKey("*")) {
				continue;
			}

			if (skip == false) {
				buffer.append(",");
			} else {
				skip = false;
			}
			buffer.append("\"");
			buffer.append(escapeJson(row.getValue((String) columnNames.get(i))));
			buffer.append("\"");
		}
		buffer.append("]");

		first = false;
		flush(context);
	}

	@Override
	public void initResponse(ContextHolder context) throws ProcessingException {
		context.getRootItem().set("jsonp", "true");
		super.initResponse(context);
		loadColumns();
		buffer.append(context.outputSettings.jsonpCallback);
		buffer.append("({\"data\":[");
	}

	private void loadColumns() {
		if (columnSpecs == null) {
			return;
		}
		// Hashtable enumeration order is unspecified, so column order need not match the order of
		// the specs.
		Enumeration en = columnSpecs.keys();
		while (en.hasMoreElements()) {
			String name = en.nextElement().toString();
			if (name.equals("*")) {
				wildcard = true;
				continue;
			}
			columnNames.add(name);
			OutputFormatter.ColumnSpec info =
					(OutputFormatter.ColumnSpec) columnSpecs.get(name);
			if (!StringUtil.isNullOrEmpty(info.alias)) {
				columnAliases.put(name, info.alias);
			}
		}
	}

	/**
	 * Closes the data array, the object and the call.
	 */
	@Override
	public void finish(ContextHolder context) throws ProcessingException {
		buffer.append("]})");
		flush(context);
	}
}
