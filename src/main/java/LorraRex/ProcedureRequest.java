package LorraRex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * One call of a procedure: the input values it is given, and the rows it gives back. A procedure
 * builds a row with getRow or setOutput and sends it with pushRow; in a script run the row becomes
 * the output item and goes to the request's callback, otherwise to its record handler.
 */
public class ProcedureRequest {
  private final ContextHolder context;
  private final ItemContext input;
  private final ItemContext query;
  private final ItemContext output;
  private final ItemCallback callback;
  private final ResultRow inputRow;
  private final ArrayList<ResultRow> results = new ArrayList<ResultRow>();
  /**
   * True at the start, so the first getRow adds a row.
   */
  private boolean pushed = true;
  private RecordHandler recordHandler;
  private ProcedureInterface handler;
  private final Hashtable<String, Object> objects = new Hashtable<String, Object>();

  public ProcedureRequest(ResultRow input) {
    this(null, null, null, null, null, input);
  }

  public ProcedureRequest(ContextHolder context, ItemContext input, ItemContext query, ItemContext output, ItemCallback callback) {
    this(context, input, query, output, callback, null);
  }

  /** A request on the current items of the script run. */
  public ProcedureRequest(ContextHolder context) {
    this(context, new ItemContext(context.peekScope()), new ItemContext(context.peekMeta()), new ItemContext(context.ensureItem("_output")), context.peekCallback(), null);
  }

  private ProcedureRequest(ContextHolder context, ItemContext input, ItemContext query, ItemContext output, ItemCallback callback, ResultRow inputRow) {
    this.context = context;
    this.input = input;
    this.query = query;
    this.output = output;
    this.callback = callback;
    this.inputRow = inputRow;
  }

  public String getParameter(String name) throws ProcessingException {
    // With an input row the values come from it and never from the item.
    return inputRow != null ? inputRow.getValue(name) : input.getItem().getAttribute(name);
  }

  /** The input values as a row. */
  public ResultRow getInput() throws ProcessingException {
    if (inputRow != null) {
      return inputRow;
    }
    ValueStore row = new ValueStore();
    BaseContext item = input.getItem();
    for (Object n : item.getNames(null, true)) {
      row.setValues((String) n, item.getAttributeValues((String) n, false));
    }
    return row;
  }

  public ItemContext getInputContext() {
    return input;
  }

  public ContextHolder getContext() {
    return context;
  }

  /** The row being built: a new one once the last was pushed. */
  public ResultRow getRow() {
    if (pushed) {
      results.add(new ValueStore());
      pushed = false;
    }
    return results.get(results.size() - 1);
  }

  /** The rows of the request; a row added here is the one pushRow sends next. */
  public List<ResultRow> getResults() {
    // The next getRow returns the last row of the list rather than adding one.
    pushed = false;
    return results;
  }

  public void setOutput(String name, String value) throws ProcessingException {
    getRow().setValue(name, value);
  }

  /** The procedure chosen to run the request, as MetadataOperation sets it. */
  public ProcedureInterface getHandler() {
    return handler;
  }

  public void setHandler(ProcedureInterface handler) {
    this.handler = handler;
  }

  public void setRecordHandler(RecordHandler handler) {
    this.recordHandler = handler;
  }

  /** Sends the row being built. */
  public void pushRow() throws ProcessingException {
    // Makes sure a row exists, so pushing with none built sends an empty row.
    ResultRow row = getRow();
    // A record handler wins over the callback; with neither the row is dropped but still counts as
    // pushed.
    if (recordHandler != null) {
      recordHandler.onRecord(this);
    } else if (callback != null) {
      // The output item is cleared first so values of the previous row do not linger.
      BaseContext item = output.getItem();
      for (Object n : item.getNames(null, true)) {
        item.removeAttribute((String) n);
      }
      for (String key : row.getKeys()) {
        item.setValues(key, new Vector<String>(Arrays.asList(row.getValues(key))));
      }
      callback.onItem(context, item);
    }
    pushed = true;
  }

  /** A named object of the request or, else, of the script run, such as the connection. */
  public Object getObject(String name) throws ProcessingException {
    // Names are upper-cased, so lookups ignore case; the request's own objects hide the run's.
    Object own = objects.get(name.toUpperCase());
    return own != null || context == null ? own : context.getObject(name);
  }

  public void setObject(String name, Object value) {
    // Hashtable rejects a null value with a NullPointerException.
    objects.put(name.toUpperCase(), value);
  }

  /** Runs the procedure on this request, in the session of the connection. */
  public void runProcedure(ProcedureInterface procedure, Session session) throws ProcessingException {
    procedure.handleRow(this);
  }

  /**
   * Runs another procedure with the objects and the input of this request, and gives its rows.
   */
  public ResultRow[] callProcedure(ProcedureInterface procedure, Object context) throws ProcessingException {
    // The call has no item contexts or callback; its rows go only to the collector.
    ProcedureRequest call = new ProcedureRequest(this.context, null, null, null, null, getInput());
    // The entries are copied, so the call's setObject leaves this request's names alone.
    call.objects.putAll(objects);
    ItemCollector rows = new ItemCollector();
    call.setRecordHandler(rows);
    procedure.handleRow(call);
    return rows.getItems().toArray(new ResultRow[0]);
  }

  public Object getProperty(String name) {
    try {
      return getObject(name);
    } catch (ProcessingException e) {
      return null;
    }
  }
}
