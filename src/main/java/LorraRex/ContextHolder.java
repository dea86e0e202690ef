/*
 * Holds the runtime state of one script run: a table of named items, stacks of contexts, scopes,
 * metas, callbacks and base paths, a function registry, a table of named objects, and the data
 * source. The constructor creates the reserved underscore items and pushes the first frame of each
 * stack. The mode and any HTTP environment decide which request items are added. Operations push
 * their frames on entry and pop them in a finally block, so nested runs leave the stacks as they
 * found them. Child holders share the factory, data source, mode, listener and a copy of the
 * objects table; a shared child also takes the parent's meta item and registry.
 */
package LorraRex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ContextHolder {

    /**
     * The bottom element is the callback given to the constructor. dispatchFirst reads it and
     * setCallback replaces it, while dispatch uses the top of the stack.
     */
    private Stack callbacks;
    private EngineFactory factory = null;
    Hashtable cache = new Hashtable();
    ExecutionListener listener = null;
    String lineSeparator = "\n";
    public OutputSettings outputSettings = new OutputSettings();
    /**
     * Maps ScriptHelper.toRegistryKey(name) to its FunctionDefinition, so registering the same
     * name again replaces the earlier entry. Children may share this same table.
     */
    Hashtable registry = new Hashtable();
    private Stack contexts;
    /**
     * Item name to BaseContext. Names starting with '_' are reserved: getOrCreateItem refuses to
     * create them and removeItem refuses to delete them.
     */
    Hashtable items;
    int depth = 0;
    EngineDefaults defaults;
    private Stack metas;
    boolean initialized = false;
    private Stack scopes;
    boolean flushed = false;
    public OutputStream outputStream = null;
    NameResolver resolver;
    public EngineProperties properties = null;
    String prefix = "";
    /**
     * Stack of base paths. Its bottom is null, and runNamed resolves operation names against the
     * top entry.
     */
    Stack formats;
    /**
     * This is what getOutput and getOutputStream return; the public outputStream field is a
     * separate stream.
     */
    OutputStream rawOutput = null;
    EngineOptions options = null;
    Hashtable extras = new Hashtable();
    public Session session=null;
    /** State a child run takes over from its parent. */
    public Object state;
    private Object position;
    private BaseContext currentRow;
    
    
    /**
     * Keys are upper-cased by getObject and setObject, so object names match regardless of case.
     * Children get their own table filled with the same values.
     */
    private Hashtable objects = new Hashtable();

    /** Rows that change how a feed address is called (its method), by the address's key. */
    public Hashtable<String, CustomHttpRow> customRows = new Hashtable<String, CustomHttpRow>();
   
    private DataStore dataSource = null;
    
	 /**
	  * hasMode compares for equality, so exactly one mode value applies at a time. The constructor
	  * overwrites this default.
	  */
	 private int mode= 8; 

    /**
     * The order matters: the item table and the stacks exist before ensureItem and the push calls
     * use them. The _output item reads from _input and starts as both the current context and the
     * current scope, and _meta becomes the root meta.
     */
    public ContextHolder(EngineFactory factory, ItemCallback callback, OutputStream stream, OutputStream rawOut, DataStore config, int rqMode) {

    	this.factory = factory;
        this.dataSource = config;
        
        mode= rqMode;
        
        properties = factory.getProperties();
        defaults = factory.getDefaults();
        options = factory.getOptions();

        resolver = new NameResolver();

        setRawOutput(rawOut);
        outputStream = stream;

        items = new Hashtable();
        contexts = new Stack();
        scopes = new Stack();
        metas = new Stack();
        callbacks = new Stack();
        formats = new Stack();
        // The null bottom entry lets formats.peek() succeed even when no base path was pushed
        // below.
        formats.push(null);

        BaseContext input = ensureItem("_input");

        getItems().put("_input", input);

        BaseContext meta = ensureItem("_meta");
        BaseContext output = ensureItem("_output");
        output.setSource(input);
        getItems().put("_output", output);

        pushContext(output);
        pushScope(output);
        pushMeta(meta);
        callbacks.push(callback);

        DelegatingContext dci = new DelegatingContext(this);
        getItems().put("_", dci);
        
        // Outside mode 8, a run with no HTTP environment gets the factory's base path. A run with
        // one gets HTML line breaks, the request-related items, a _session item only when a
        // session exists, and the mapped site root as its base path.
        if( !hasMode(8))
        {
            HttpEnvironment http = HttpEnvironment.current();
            if (http == null) {
                formats.push(factory.getBasePath());
            }else {
            	lineSeparator = "<br/>";
                Object cci = http.createItem("_httpheaders", this);

                getItems().put("_httpheaders", cci);

                cci = http.createItem("_request", this);
                getItems().put("_request", cci);

                cci = http.createItem("_response", this);
                getItems().put("_response", cci);

                cci = http.createItem("_cookies", this);
                getItems().put("_cookies", cci);

                if (http.getSession() != null) {
                    cci = http.createItem("_session", this);
                    getItems().put("_session", cci);
                }

                formats.push(http.mapPath("~"));
            }
        }
        ScopeItem ctx = new ScopeItem(this);
        
	    getItems().put(ScopeItem.ITEM_NAME, ctx);
	           
		EnvironmentProperties ai = new EnvironmentProperties(this);
		getItems().put("_about", ai);	        
	
		ContextItem cci = new ContextItem(this);
		getItems().put("_context", cci);
		        
		DataItem dc = new DataItem(this);
		getItems().put(DataItem.ITEM_NAME, dc);
		
		RsbItem ri = new RsbItem(this);
		
		getItems().put("_rsb", ri);
		        
		// The _settings item exists only in mode 7.
		if(hasMode(7))
		{
			SettingsItem ci = new SettingsItem(this);
			getItems().put("_settings", ci);
		}
		
        // Runs last because the reader it builds depends on defaults and dataSource, which the
        // constructor set above.
        initDataSource();
    }

    public void registerFunction(FunctionDefinition definition) {
        registry.put(ScriptHelper.toRegistryKey(definition.name), definition);
    }

    public void unregisterFunction(FunctionDefinition definition) {
        if (registry.get(ScriptHelper.toRegistryKey(definition.name)) != null) {
            registry.remove(ScriptHelper.toRegistryKey(definition.name));
        }
    }

    // Compares against the mode this context was created with.
    public boolean hasMode( int contextMode){
    	return( mode== contextMode);
    }
    
    /**
     * Resolution uses the top of the base path stack, so a nested run resolves relative to the
     * innermost path pushed.
     */
    public void runNamed(String name, BaseContext meta, ItemCallback callback, BaseContext input, BaseContext scope) throws ProcessingException {
        Operation proc = ScriptHelper.resolveOperation(this, (String)formats.peek(), name);
        executeOperation(proc, meta, callback, input, scope, name);
    }

    public void runProcedure(ProcedureInterface proc, BaseContext meta, ItemCallback callback, BaseContext input, BaseContext scope) throws ProcessingException {
        RsbOperation op = new RsbOperation( proc );
        executeOperation(op, meta, callback, input, scope, (ScriptHelper.getProcedureName( proc )));
    }

    /**
     * Each non-null argument is pushed and later popped: meta on the context stack, input on the
     * scope stack, scope on the meta stack, callback on the callback stack. A null argument leaves
     * the current frame in force.
     */
    private void executeOperation(Operation operation, BaseContext meta, ItemCallback callback, BaseContext input, BaseContext scope, String opName) throws ProcessingException {
        try {
            if (meta != null) {
                pushContext(meta);
            }
            if (input != null) {
                pushScope(input);  // push it only if it is not null.
            }
            if (scope != null) {
                pushMeta(scope);  // push it only if it is not null.
            }
            if (callback != null) {
                pushCallback(callback);
            }
            // Only the first operation run names the output; nested operations keep the outer
            // name.
            if (outputSettings.operationName == null) {
                outputSettings.operationName = opName;
            }

            operation.execute( this, true);
        } finally {
            // The finally block pops exactly what was pushed, so an exception thrown inside the
            // operation still leaves the stacks at their earlier depth.
            if (meta != null) {
                popContext();
            }
            if (input != null) {
                popScope();
            }
            if (scope != null) {
                popMeta();
            }
            if (callback != null) {
                popCallback();
            }
        }
    }

    public BaseContext newItem() {
        return new BaseContext();
    }

    /**
     * Element 0 of the command results is treated as a header: it is copied into header only when no
     * input was given, and only elements 1 onward are returned. A result list of size 0 or 1 gives
     * an empty vector.
     */
    public Vector runCommand(ScriptCommand cmd, BaseContext contextItem, BaseContext input, BaseContext header) throws ProcessingException
    {
        Vector rows = new Vector();
        // Status is reset and hasContextItem is recorded before running, so the command can tell
        // whether a context frame was pushed for it.
        cmd.status = ScriptCommand.INITIAL_STATUS;
        try
        {
            if(contextItem != null)
            {
                cmd.hasContextItem = true;
                pushContext(contextItem);
            } else
            {
                cmd.hasContextItem = false;
            }
            
            if( input == null )
                cmd.execute(this);
            else
                cmd.runWith(this, input);

            Vector  results = cmd.getResults();
            // For example, results [h, r1, r2] return [r1, r2], and h is copied into header only
            // when input was null and header was given.
            if(results != null && results.size() > 1)
            {
                if(input == null && header != null)
                    header.copyFrom((BaseContext)results.get(0), true);
                for(int i = 1; i < results.size(); i++)
                    rows.add(results.elementAt(i));

            }
        }
        finally
        {
            if(contextItem != null)
                popContext();
        }
        return rows;
    }
     
    /**
 * This method is used to initialize data source.
 */

void initDataSource()
{
    // The reader is kept in outputSettings, where getReader returns it.
    DataSourceAdapter adapter = new DataSourceAdapter( defaults, dataSource );
    DataSourceReader scr = new DataSourceReader( adapter, defaults );
    outputSettings.reader = scr;
}

    /**
     * Returns null when there is no data source or no value under the name. A stream value is read
     * to the end, so that stream is consumed by this call.
     */
    public String readString(String name) throws ProcessingException {
        String retval = null;

        if (dataSource != null) {
            Object o = dataSource.get(name);
            if (o instanceof byte[]) {
                retval = StringUtil.bytesToString((byte[]) o);
            } else if (o instanceof InputStream) {
                retval = StringUtil.bytesToString(StringUtil.readAllBytes((InputStream)o));
            } else {
                if (o != null) {
                    retval = o.toString();
                }
            }
        }
        return retval;
    }

    /**
     * A stream value is handed back as the same object, so reading it consumes the stored stream.
     * Bytes and other values get a fresh in-memory stream.
     */
    public InputStream readStream(String name) throws ProcessingException {
        if (dataSource != null) {
            Object o = dataSource.get(name);

            if (o instanceof byte[]) {
                return new ByteArrayInputStream((byte[]) o);
            } else if (o instanceof InputStream) {
                return (InputStream) o;
            } else {
                if (o != null) {
                    return new ByteArrayInputStream(StringUtil.toBytes(o.toString()));
                }
            }
        }
        return null;
    }

    /**
     * Reserved '_' items are never removed, and an invalid name is silently ignored. A removed
     * item has its name cleared so it no longer carries its old key.
     */
    public void removeItem(String itemName) {
        try {
            itemName = ScriptHelper.normalizeItemName(itemName);
            if (itemName.charAt(0) == '_') {
                return;
            }

            BaseContext item = (BaseContext) getItems().get(itemName);
            if (item != null) {
                getItems().remove(itemName);
                item.name = "";
            }

        } catch (ProcessingException e) {
        }
    }

    /**
     * The fire methods do nothing when no listener is set.
     */
    public void fireStart(ExecutableElement t) throws ProcessingException {
        if (listener != null) {
            listener.onStart(this, t);
        }
    }

    public void fireEnd(ExecutableElement t) throws ProcessingException {
        if (listener != null) {
            listener.onEnd(this, t);
        }
    }

    public void fireError(ExecutableElement t, ProcessingException pe) throws ProcessingException {
        if (listener != null) {
            listener.onError(this, t, pe);
        }
    }

    /**
     * The bottom of the meta stack is the constructor's _meta item. In a shared child it is the
     * parent's meta, because createSharedChild swaps it in.
     */
    public BaseContext getRootItem() {
        return (BaseContext) metas.elementAt(0);
    }

    public Hashtable getItems() {
        return items;
    }

    public AggregateFunction resolveAggregate(String name) throws ProcessingException {
        return resolver.resolveAggregate(name, this);
    }

    public ScalarFunction resolveScalar(String name) throws ProcessingException {
        return resolver.resolveScalar( name, this );
    }
    
    /**
     * When the resolved method's first parameter is a ProcedureRequest, a new request for this
     * holder is put at index 0 and the string arguments are shifted by one. For example, args
     * ["a","b"] for (ProcedureRequest, String, String) give [request, "a", "b"]. The method is
     * invoked with a null target, which works only for static methods. Any failure becomes an
     * rsb:invoke_function error whose message includes the cause.
     */
    public Object invokeFunction(String storedProcName, String schema, String[] args) throws ProcessingException
    {
      Object result = null;
      try {
    	  Method method= resolver.resolveFunction( storedProcName, schema, args, this );
        
        Class types[] = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int valuesIdx = 0;
        if (types.length >= 1) {
          if (types[0].equals(ProcedureRequest.class)) {
            values[0] = new ProcedureRequest( this );
            valuesIdx = 1;
          }
        }
        System.arraycopy(args, 0, values, valuesIdx, args.length);
        result = method.invoke(null, values);
      
        
      } catch (Exception e) {
    	    
        	String errmsg = "Execute '" + storedProcName + "." + schema + "' function failed: " 
        	                + StringUtil.describe(e);
        	
        	if (e.getCause() != null )
        	    errmsg = errmsg + " " + StringUtil.describe(e.getCause());
        	
        	throw new ProcessingException("rsb:invoke_function", 
        	      errmsg); 
      }
      
      return result;
    }

    public BaseContext findItem(String name) {
        return lookupItem(name);
    }

    /**
     * The name is normalized before lookup, and creating a '_' name is refused unless output flag
     * 0 is set.
     */
    public BaseContext getOrCreateItem(String itemName) throws ProcessingException {
        itemName = ScriptHelper.normalizeItemName(itemName);

        BaseContext retval = (BaseContext) getItems().get(itemName);

        if (retval == null) {
            if (!OutputSettings.isFlagSet(0) && itemName.charAt(0) == '_') {
                throw new ProcessingException("rsb:create_item", "Item names starting with the character '_' are reserved for "
                        + "internal items.Such items cannot be created.  Item name \""
                        + itemName + "\".");
            }

            retval = new BaseContext();
            getItems().put(itemName, retval);
            retval.name = itemName;
        }
        return retval;
    }

    /**
     * Unlike getOrCreateItem, this skips normalization and the reserved-name check, which is how
     * the constructor creates the '_' items.
     */
    public BaseContext ensureItem(String itemName) {
        BaseContext retval = (BaseContext) getItems().get(itemName);

        if (retval == null) {
            retval = new BaseContext();

            getItems().put(itemName, retval);
            retval.name = itemName;
        }
        return retval;
    }

    public TableReference resolveTable(String name) throws ProcessingException {
        return resolver.resolveTable( name, this );
    }

    /**
     * Normalizes the name and returns null if normalization fails. getItemOrNull uses the raw name
     * instead.
     */
    public BaseContext lookupItem(String itemName) {
        try {
            itemName = ScriptHelper.normalizeItemName(itemName);
            return (BaseContext) getItems().get(itemName);
        } catch (ProcessingException e) {
        }

        return null;
    }

    public BaseContext getItemOrNull(String itemName) {
        return (BaseContext) getItems().get(itemName);
    }

    public SelectStatement getReader() {
        return outputSettings.reader;
    }

    public ProcedureInterface resolveProcedure(String name) throws ProcessingException {
         return resolver.resolveProcedure( name, this );
    }
    

    public CommandExecutor resolveExecutor(String name) throws ProcessingException {
      return resolver.resolveExecutor( name, this );
    }

    public OutputStream getOutput() {
        return getOutputStream();
    }

    /**
     * Appends 1, 2, 3 and so on until a name is free. For example, "row" gives "row1" unless that
     * exists, then "row2". A null or empty name gives "_default1" first. The loop is synchronized
     * on this holder.
     */
    public String createUniqueName(String name) {

        if (name == null || name.equals("")) {
            name = "_default";
        }

        int i = 1;
        synchronized (this) {
            while (true) {
                String candidate = name + i++;
                if (getItemOrNull(candidate) == null) {
                    return candidate;
                }
            }
        }
    }

    /**
     * The child gets fresh stacks and items. A given meta is copied into the child's root meta.
     * The registry is shared only outside mode 8; otherwise the child starts with an empty one.
     * The objects table is copied entry by entry, so the values are shared, and the listener is
     * shared as well.
     */
    public ContextHolder createChild(ItemCallback callback, OutputStream stream, OutputStream rawOut, BaseContext meta) throws ProcessingException {
        if (callback == null) {
            throw new ProcessingException("newCleanContext", "Callback can't be null.");
        }

        ContextHolder ctx = new ContextHolder(factory, callback, stream, rawOut, dataSource, mode);
        if (meta != null) {
            ctx.peekMeta().copyFrom(meta, true);
        }

        if (!hasMode(8)) { ctx.registry = registry; }

        Enumeration keys = objects.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            ctx.objects.put(key, objects.get(key));
        }

        ctx.listener = listener;

        return ctx;
    }

    /**
     * Unlike createChild, the parent's current meta object itself becomes the child's _meta item
     * and its only meta frame, replacing the one the constructor made. The registry is always
     * shared.
     */
    public ContextHolder createSharedChild(ItemCallback callback, OutputStream stream, OutputStream rawOut) throws ProcessingException {
        if (callback == null) {
            throw new ProcessingException("newCleanContext", "Callback can't be null.");
        }

        ContextHolder ctx = new ContextHolder(factory, callback, stream, rawOut, dataSource, mode);

        BaseContext meta = peekMeta();
        ctx.items.put("_meta", meta);
        ctx.popMeta();
        ctx.pushMeta(meta);

        ctx.registry = registry;

        Enumeration keys = objects.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
        	ctx.objects.put(key, objects.get(key));
        }

        ctx.listener = listener;

        return ctx;
    }

    /**
     * Each call creates a new service. An unknown name gives null, and http.service is loaded by
     * class name, with any loading failure turned into a RuntimeException.
     */
    public Object createService(String svc) {
          
        Object obj = null;
        
        if (svc == null) {
            return null;

        }if (svc.equals("file.service")) {
            obj = new FileService(this);
        } else if (svc.equals("language.service")) {
            obj = new LanguageService(this);
        } else if (svc.equals("http.service")) {
            try {
                obj = Class.forName("rssbus.HttpService").newInstance();
            } catch (Exception ex) {
                throw new RuntimeException("The http.service service is unavailable.");
            }

        } else if (svc.equals("log.service")) {
            obj = new LogService( this );
        }

            return obj;
           
  }

    public ItemCallback peekCallback() {
        return (ItemCallback) callbacks.peek();
    }

    public BaseContext peekContext() {
        return (BaseContext) contexts.peek();
    }

    public BaseContext peekMeta() {
        return (BaseContext) metas.peek();
    }

    public BaseContext peekScope() {
        return (BaseContext) scopes.peek();
    }

    /**
     * The pop methods return null on an empty stack instead of throwing.
     */
    public ItemCallback popCallback() {
        try {
            return (ItemCallback) callbacks.pop();
          
        } catch (EmptyStackException ex) {
        }
        return null;
    }

    public BaseContext popContext() {
        try {
            return (BaseContext) contexts.pop();

        } catch (EmptyStackException ex) {
        }
        return null;
    }

    

    public BaseContext popMeta() {
        try {
            return (BaseContext) metas.pop();

        } catch (EmptyStackException ex) {
            return null;
        }
    }

    public BaseContext popScope() {
        try {
            return (BaseContext) scopes.pop();

        } catch (EmptyStackException ex) {
        }
        return null;
    }

    public void applyFormatOptions() throws ProcessingException {
        BaseContext input = ensureItem("_input");
        BaseContext meta = peekMeta();

        Vector names = input.getAttributeNames("*");

        boolean isHtml = false;
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            String value = (String) input.getAttributeValues(name, true).elementAt(0);

            if ( name.startsWith( "@" ) ) {

                isHtml = name.equals( "@format" );
                if ( isHtml ) {
                    name = "@" + value;
                }

                if ( name.equals( "@html" ) ) {
                    outputSettings.format = "html";
                } else if ( name.equals( "@html-x" ) ) {
                    outputSettings.format = "html";
                    ScriptHelper.applyOptions( "ex_non_rss", outputSettings );
                } else if ( name.equals( "@info" ) ) {
                    outputSettings.kind = "info";
                } else if ( name.equals( "@info-j" ) ) {
                    outputSettings.format = "info-j";
                    outputSettings.kind = "info";
                } else if ( name.equals( "@x-http-method" ) ) {
                    String method = meta.getAttribute("data:httpmethod", false);
                    // The override is stored in lower case, and only when no method is set yet or
                    // the method is plain post or get.
                    if (method == null || method.equalsIgnoreCase("post") || method.equalsIgnoreCase("get")) {
                        meta.setAttribute("data:httpmethod", value.toLowerCase());
                    }
                } else if ( name.equals( "@odata" ) ) {
                    outputSettings.format = "odata";
                } else if ( name.equals( "@odataj" ) ) {
                    outputSettings.format = "odata_json";
                } else if ( name.equals( "@infoxml" ) ) {
                    outputSettings.format = "infoxml";
                    outputSettings.kind = "info";
                } else if ( name.equals( "@json" ) ) {
                    outputSettings.format = "json";
                } else if ( name.equals( "@json-x" ) ) {
                    outputSettings.format = "json";
                    ScriptHelper.applyOptions( "ex_non_rss", outputSettings );
                } else if ( name.equals( "@jsonp" ) || name.equals( "@callback" ) ) {
                    outputSettings.format = "jsonp";
                    // The callback name comes from the option's own value, then the callback
                    // attribute, then the jsonp attribute, then the default below.
                    if ( ScriptHelper.isBlank( value ) ){
                        Vector cbs = input.getAttributeValues( "callback", true);
                        if ( cbs != null )
                            value = (String) cbs.elementAt(0);
                    }
                    if ( ScriptHelper.isBlank( value ) ){
                        Vector jps = input.getAttributeValues( "jsonp", true);
                        if ( jps != null )
                            value = (String) jps.elementAt(0);
                    }
                    // Fall back to a default callback name
                    if ( ScriptHelper.isBlank( value ) )
                        value = "jsonpResponse";
                    
                    outputSettings.jsonpCallback = value;
                } else if ( name.equals( "@rss" ) ) {
                    outputSettings.format = "rss";
                } else if ( name.equals( "@csv" ) ) {
                    outputSettings.format = "csv";
                } else if ( name.equals( "@console" ) ) {
                    outputSettings.format = "console";
                } else if ( name.equals( "@csv-x" ) ) {
                    outputSettings.format = "csv";
                    ScriptHelper.applyOptions( "ex_non_rss", outputSettings );
                } else if ( name.equals( "@tsv" ) ) {
                    outputSettings.format = "tsv";
                } else if ( name.equals( "@tsv-x" ) ) {
                    outputSettings.format = "tsv";
                    ScriptHelper.applyOptions( "ex_non_rss", outputSettings );
                } else if ( name.equals( "@ctable" ) ) {
                    outputSettings.compactTable = true;
                } else if ( name.equals( "@infocon" ) ) {
                    outputSettings.kind = "info";
                    outputSettings.format = "infocon";
                } else if ( name.equals( "@igoogle" ) ) {
                // The value info selects the info kind and gadget format; any other value only
                // sets the gadget flag.
                if(value.equals( "info" ))
                {
                    outputSettings.kind = "info";
                    outputSettings.format = "googlegadgetinfo";
                }
                else        
                        outputSettings.googleGadget = true;
                } else if ( name.equals( "@xls" ) ) {
                    outputSettings.format = "iqy";
                    outputSettings.kind = "info";
                } else if ( name.equals( "@xls-x" ) ) {
                    outputSettings.format = "iqy";
                    outputSettings.kind = "info";
                    ScriptHelper.applyOptions( "ex_non_rss", outputSettings );
                } else if ( name.equals( "@atom" ) ) {
                    outputSettings.format = "atom";
                } else if ( name.equals( "@csize" ) ) {
                    outputSettings.chunkSize = value;
                } else if ( name.equals( "@soap" ) ) {
                    outputSettings.format = "soap";
                } else if ( name.equals( "@fmtoptions" ) ) {
                    ScriptHelper.applyOptions( value, outputSettings );
                } else if ( name.equals( "@wsdl" ) ) {
                    outputSettings.kind = "info";
                    outputSettings.format = "wsdl";
                } else if ( name.startsWith( "@odata" ) ) {
                    outputSettings.format = "odata";
                } else if ( name.startsWith( "@dsdefault" ) ) {
                    outputSettings.format = "dsdefault";
                } else if ( name.equals( "@phone" ) ) {
                    outputSettings.format = "phone";
                } else if ( name.equals( "@phoneinfo" ) ) {
                    outputSettings.format = "phoneinfo";
                    outputSettings.kind = "info";
                } else if (name.equals("@" + FormatKeys.EXTRA_OPTION)) {
                    outputSettings.extraOption = value;
                } else {
                    if (isHtml) {
                        outputSettings.format = value;
                    } else if ( name.startsWith( "@ns:" ) ) {
                        NamespaceDeclaration parser = new NamespaceDeclaration();
                        parser.parse("xml" + name.substring(1) + "=" + value); // turn "ns:xx=..." into "xmlns:xx=..."
                        if (parser.prefix != null) {
                            input.addNamespace(parser.prefix, parser.uri);
                        }
                    } else if ( name.startsWith( "@xmlns:" ) ) {
                        NamespaceDeclaration parser = new NamespaceDeclaration();
                        // The leading '@' is dropped, so "@xmlns:a" with value u is parsed as
                        // "xmlns:a=u".
                        parser.parse(name.substring(1) + "=" + value);
                        if (parser.prefix != null) {
                            input.addNamespace(parser.prefix, parser.uri);
                        }
                    } else { 
                        input.setAttributeValues( name, (Vector)null );
                    }
                }
            }
        }
    }

    public void pushCallback(ItemCallback callback) {
        callbacks.push(callback);
    }

    public void pushContext(BaseContext context) {
        contexts.push(context);
    }

    /**
     * Sends the item to the innermost callback, the one pushed last by executeOperation or
     * pushCallback.
     */
    public void dispatch(BaseContext ctx) throws ProcessingException {
        peekCallback().onItem(this, ctx);
    }

    public void dispatchFirst(BaseContext ctx) throws ProcessingException {
        ((ItemCallback) callbacks.elementAt(0)).onItem(this, ctx);
    }

    public void pushMeta(BaseContext meta) {
        metas.push(meta);
    }

    public void pushScope(BaseContext scope) {
        scopes.push(scope);
    }

    public void setCallback(ItemCallback cb) {
        callbacks.setElementAt(cb, 0);
    }

    public void setDepth(int i) {
        depth = i;
    }

    public void setRawOutput(OutputStream o) {
        rawOutput = o;
    }

    public OutputStream getOutputStream() {
        return rawOutput;
    }

    public OutputSettings getOutputSettings() {
        return outputSettings;
    }

    public Vector getObjectNames() {
        Vector names = new Vector();
        Enumeration enumSet = objects.keys();
        while (enumSet.hasMoreElements()) {
            names.add((String) enumSet.nextElement());
        }
        return names;
    }

    /**
     * A null name gives null, and lookups are case-insensitive because of the upper-casing.
     */
    public Object getObject(String objName) throws ProcessingException {
        Object retval = null;
        if (objName != null) {
            objName = objName.toUpperCase();
            if (objects.containsKey(objName)) {
                retval = objects.get(objName);
            }
        }
        return retval;
    }

    /**
     * A null object removes any entry under the name, and a null name throws.
     */
    public void setObject(String objName, Object obj) throws ProcessingException {
        if (objName != null) {
            objName = objName.toUpperCase();
            if (obj != null) {
                objects.put(objName, obj);
            } else {
                if (objects.containsKey(objName)) {
                    objects.remove(objName);
                }
            }
        } else {
            throw new ProcessingException("rsb:setObject", "The 'objName' can not be null.");
        }
    }

    
    /** Where the run is: the location of the element that runs. */
    public void setPosition(Object position) {
        this.position = position;
    }

    /** The row an included script last handed back to this run. */
    public void setCurrentRow(BaseContext row) {
        currentRow = row;
    }

    /** The names registered with the run. */
    public FunctionDefinition.Registry getRegistry() {
        // Builds a new Registry object from the registry table on each call.
        return new FunctionDefinition.Registry(registry);
    }
}
