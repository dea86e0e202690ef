/*
 * Collects one row per record after copying the request's input values onto it. onBatch does
 * nothing, so only onRecord adds items.
 */
package LorraRex;

import java.util.ArrayList;
import java.util.Vector;

class ItemCollector implements RecordHandler, BatchHandler {

	private Vector<ResultRow> items;

	public ItemCollector() {
		items = new Vector<ResultRow>();
	}

	public Vector<ResultRow> getItems() {
		return items;
	}

	@Override
	public void onRecord(ProcedureRequest request) throws ProcessingException {
		ResultRow row = request.getRow();
		StringUtil.copyValues(request.getInput(), row, false);
		items.add(row);
	}

	@Override
	public void onBatch(ArrayList<ResultRow> rows) throws ProcessingException {
	}
}
