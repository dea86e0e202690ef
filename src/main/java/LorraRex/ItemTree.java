package LorraRex;

import java.util.ArrayList;

/**
 * Collects items into groups of item entries; each item goes to the place matching the current
 * nesting state.
 */
class ItemTree {
  private Endpoint      left = null;
  private Endpoint      right = null;
  private ArrayList<RequestContext> groups = new ArrayList<RequestContext>();
  private ArrayList<PendingRequest> leadingItems = new ArrayList<PendingRequest>();
  private ArrayList<PendingRequest> allItems = new ArrayList<PendingRequest>();

  public void setLeftTemplate(Endpoint t) { left=t; }
    
  public void setRightTemplate(Endpoint t) { right=t; }
    
  public void openGroup(Endpoint t) {
  	newGroup().setSource(t);
  }
    
  /**
   * With no group open, this creates one so the close template still has a target.
   */
  public void closeGroup(Endpoint t) {
  	currentGroup().setTarget(t);
  }

  public void openItem(Endpoint t) {
  	appendItem().setSource(t);
  }
    
  public void closeItem(Endpoint t) {
  	// Assumes openItem was called in the current group; otherwise lastItem is null and this
  	// throws.
  	lastItem().setTarget(t);
  }
    
  /**
   * Before any group exists, items are leading; in a group with no entries yet they are pending;
   * otherwise they belong to the last entry. Every item is also kept in allItems.
   */
  public void addItem(PendingRequest pi) {
  	if (groups.size()==0 ) {
  		leadingItems.add(pi);
  	} else if (currentGroup().getResults().size() == 0) {
  		currentGroup().addPendingItem(pi);
  	} else {
  		lastItem().addItem(pi);
  	}
  	allItems.add(pi);
  }

  private RequestContext currentGroup(){
  	if(groups.size()==0){
  		return newGroup();
  	}else{
  		return groups.get(groups.size()-1);
  	}
  }
    
  private RequestContext newGroup(){
  	RequestContext ig = new RequestContext();
  	groups.add(ig);
  	return groups.get(groups.size()-1);
  }
  
  private RequestResult lastItem() {
    ArrayList<RequestResult> items = currentGroup().getResults();
    if (items.size()==0) {
      return null;
    } else {
      return items.get(items.size()-1);
    }
  }
        
  private RequestResult appendItem(){
    ArrayList<RequestResult> items = currentGroup().getResults();
    items.add(new RequestResult());
    return items.get(items.size()-1);
  }

}
