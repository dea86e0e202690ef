/*
 * Script element that removes an attribute from an item, or removes a whole item, after optionally
 * declaring a namespace on it. The constructor turns the element's item, attr and ns attributes
 * into templates. execute wraps applyTo in start/error/end events, and applyTo evaluates the
 * templates against the holder to choose the target and what to remove.
 */
package LorraRex;

import java.util.Enumeration;

public class ItemAttributeSetter implements ExecutableElement
{

/**
 * Tag names this element answers to; the constructor resolves the one used by its script element
 * as the element name.
 */
static final ScopeResolver NAMES = new ScopeResolver("unset","rsb:unset","api:unset","arc:unset");

	// Attributes
	private String name = null;
	
	private ValueTemplate attrExpr;
	private ValueTemplate itemExpr;
	private ValueTemplate nsExpr;
	private ScriptElement context;
	
	public ItemAttributeSetter(ScriptElement context) throws RsbScriptException
	{
		this.context = context;
		name = NAMES.resolveFor(context);
		int idx = 0;
		ElementAttribute entry;
		Enumeration e = this.context.attributes.elements();
		
		// Attribute names are matched ignoring case, and any name other than item, attr or ns
		// fails construction.
		while (e.hasMoreElements())
		{
			entry = (ElementAttribute)e.nextElement();
			String name = entry.getName();
			String result = entry.getValue();
			
			if (name.equalsIgnoreCase("item"))
				itemExpr = new ValueTemplate(result, this.context);
			else if (name.equalsIgnoreCase("attr"))
				attrExpr = new ValueTemplate(result, this.context);
			else if (name.equalsIgnoreCase("ns"))
				nsExpr = new ValueTemplate(result, this.context);
			else
			{
				throw new RsbScriptException(getName(),"Unknown attribute \""+name+"\".", this.context);
			}		
			
			idx++;
		}
	}
	
	@Override
	public void execute(ContextHolder contextHolder) throws ProcessingException
	{
			// The element's location is recorded on the holder before the start event fires.
			contextHolder.setPosition(context.location);
			contextHolder.fireStart(this);
	  	try
	    {
				applyTo(this,contextHolder);
	    }
	  	catch (ProcessingException ex)
	    {          
	      // Listeners see the error before it is rethrown; the end event fires in every case.
	      contextHolder.fireError(this,ex);
	      throw ex;
	    }
	  	finally
	    {
	  		contextHolder.fireEnd(this);
	    }
	}
	
	public static void applyTo(ItemAttributeSetter setter, ContextHolder contextHolder) throws ProcessingException
	{
		BaseContext context = null;
		String attrName = null;
		
		// The target is the item named by item, else the holder's current context.
		if (setter.itemExpr!=null)
			context = contextHolder.lookupItem(setter.itemExpr.evaluate(contextHolder));
		else
			context = contextHolder.peekContext();
		
		if (setter.attrExpr!=null)
		{
			attrName = setter.attrExpr.evaluate(contextHolder);
			// Splits at the first dot: "order.status" retargets to item "order" and removes its
			// "status" attribute, overriding any item attribute.
			int pos = attrName.indexOf('.');
			
			// "item.attr" addresses an attribute of another item
			if (pos!=-1)
			{
				context = contextHolder.lookupItem(attrName.substring(0, pos));
				attrName = attrName.substring(pos+1);	
			}
		}
		
		if (setter.nsExpr!=null)
		{
			NamespaceDeclaration nsDeclaration = new NamespaceDeclaration(setter.nsExpr.evaluate(contextHolder));
			// A declaration that yields no prefix is rejected even if no target context exists.
			if (nsDeclaration.prefix==null)
				throw new RsbScriptException(setter.getName(), "Invalid namespace declaration: " + setter.nsExpr.evaluate(contextHolder), setter.context);				
			else if (context!=null)
				context.declareNamespace(nsDeclaration.prefix,nsDeclaration.uri);
		}
		
		// When the target lookup yields null, nothing is declared or removed.
		if (context!=null)
		{
			// An attribute name means only that attribute is removed; without one, an item
			// expression removes the whole item; with neither, nothing is removed.
			if (attrName!=null)
				context.removeAttribute(attrName);
			else if (setter.itemExpr!=null)
			{
				// Items whose names start with "_" cannot be removed this way.
				if (setter.itemExpr.evaluate(contextHolder).startsWith("_"))
					throw new RsbScriptException(setter.getName(), "You cannot delete an item whose name start with _ :" + setter.itemExpr.evaluate(contextHolder), setter.context);				
				contextHolder.removeItem(setter.itemExpr.evaluate(contextHolder));
			}
		}
	}
	
	public String getName()
	{
		return name;
	}
	
}
