package LorraRex;

import java.util.ArrayList;

/**
 * Collects items into groups of item entries; each item goes to the place matching the current
 * nesting state.
 */
class ItemTree {
  private Template      left = null;
  private Template      right = null;
  private ArrayList<RequestContext> groups = new ArrayList<RequestContext>();
  private ArrayList<Item> leadingItems = new ArrayList<Item>();
  private ArrayList<Item> allItems = new ArrayList<Item>();

  public void setLeftTemplate(Template t) { left=t; }
    
  public void setRightTemplate(Template t) { right=t; }
    
  public void openGroup(Template t) {
  	newGroup().setOpenTemplate(t);
  }
    
  /**
   * With no group open, this creates one so the close template still has a target.
   */
  public void closeGroup(Template t) {
  	currentGroup().setCloseTemplate(t);
  }

  public void openItem(Template t) {
  	appendItem().setOpenTemplate(t);
  }
    
  public void closeItem(Template t) {
  	// Assumes openItem was called in the current group; otherwise lastItem is null and this
  	// throws.
  	lastItem().setCloseTemplate(t);
  }
    
  /**
   * Before any group exists, items are leading; in a group with no entries yet they are pending;
   * otherwise they belong to the last entry. Every item is also kept in allItems.
   */
  public void addItem(Item pi) {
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
  
  private ItemGroup lastItem() {
    ArrayList<ItemGroup> items = currentGroup().getResults();
    if (items.size()==0) {
      return null;
    } else {
      return items.get(items.size()-1);
    }
  }
        
  private ItemGroup appendItem(){
    ArrayList<ItemGroup> items = currentGroup().getResults();
    items.add(new ItemGroup());
    return items.get(items.size()-1);
  }

}
