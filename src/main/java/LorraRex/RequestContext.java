/*
 * Holds a request's source and target endpoints, the pending requests added to it, and a results
 * list that getResults returns by reference, so callers can change it.
 */
package LorraRex;

import java.util.ArrayList;

class RequestContext {

	public Endpoint source = null;
	public Endpoint target = null;

	private ArrayList<PendingRequest> pendingItems = new ArrayList();
	private ArrayList<RequestResult> results = new ArrayList();

	public void setSource(Endpoint source) {
		this.source = source;
	}

	public void setTarget(Endpoint target) {
		this.target = target;
	}

	public void addPendingItem(PendingRequest item) {
		this.pendingItems.add(item);
	}

	public ArrayList<RequestResult> getResults() {
		return this.results;
	}
}
