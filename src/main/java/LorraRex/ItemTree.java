/*
 * Groups pending requests into a tree of request contexts in the order events arrive. openGroup
 * and closeGroup set the source and target of groups, and openItem and closeItem do the same for
 * results inside the current, last-opened group. addItem attaches each request to the innermost
 * open level and also records it in a flat list of all items.
 */
package LorraRex;

import java.util.ArrayList;

class ItemTree {
  private Endpoint      left = null;
  private Endpoint      right = null;
  private ArrayList<RequestContext> groups = new ArrayList<RequestContext>();
  /**
   * Items that arrive before any group is opened.
   */
  private ArrayList<PendingRequest> leadingItems = new ArrayList<PendingRequest>();
  private ArrayList<PendingRequest> allItems = new ArrayList<PendingRequest>();

  public void setLeftTemplate(Endpoint endpoint) { left=endpoint; }
    
  public void setRightTemplate(Endpoint endpoint) { right=endpoint; }
    
  public void openGroup(Endpoint endpoint) {
  	newGroup().setSource(endpoint);
  }
    
  public void closeGroup(Endpoint endpoint) {
  	currentGroup().setTarget(endpoint);
  }

  public void openItem(Endpoint endpoint) {
  	appendItem().setSource(endpoint);
  }
    
  public void closeItem(Endpoint endpoint) {
  	lastItem().setTarget(endpoint);
  }
    
  /**
   * The empty-groups check comes first so that a leading item does not create a group. Otherwise
   * the item goes to the current group while it has no results yet, and to the group's last result
   * after that.
   */
  public void addItem(PendingRequest item) {
  	if (groups.size()==0 ) {
  		leadingItems.add(item);
  	} else if (currentGroup().getResults().size() == 0) {
  		currentGroup().addPendingItem(item);
  	} else {
  		lastItem().addItem(item);
  	}
  	allItems.add(item);
  }

  private RequestContext currentGroup(){
  	// A group is created on demand, so closeGroup or openItem with no group still has one to act
  	// on.
  	if(groups.size()==0){
  		return newGroup();
  	}else{
  		return groups.get(groups.size()-1);
  	}
  }
    
  private RequestContext newGroup(){
  	RequestContext group = new RequestContext();
  	groups.add(group);
  	return groups.get(groups.size()-1);
  }
  
  private RequestResult lastItem() {
    ArrayList<RequestResult> items = currentGroup().getResults();
    // null when the current group has no results yet.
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
