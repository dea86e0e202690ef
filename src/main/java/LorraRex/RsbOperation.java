/*
 * Adapts either a named query or a given procedure into an operation that runs in a script
 * context. execute resolves the procedure by name the first time it is needed, refills the
 * variables from the query text and calls runOperation. runOperation builds the input, metadata
 * and output item contexts, records the downstream callback, and invokes the procedure with this
 * object as its row callback, or replays rows already cached for it. onItem later copies the
 * output item into the current item and forwards it to that recorded callback.
 */
package LorraRex;

import java.util.Vector;

public class RsbOperation implements ItemCallback, Operation {
    private ItemCallback nextOperation;
    private String query = "";
    private ProcedureInterface source;
    private OperationInfo tableState = null;
    private String queryName;
    private String displayName;
    private BaseContext variables = new BaseContext();
    private String suffix = "";

    public RsbOperation(String query) throws ProcessingException {
        this.query = query;
        this.queryName = ScriptHelper.parseSourceName(query, this.variables);
        this.displayName = this.queryName;
    }

    public RsbOperation(ProcedureInterface source) throws ProcessingException {
        this.source = source;
        this.queryName = ScriptHelper.getProcedureName(source);
        this.displayName = "RSBOperation";
    }

    @Override
    public void execute(ContextHolder context, boolean autocommit) throws ProcessingException {
        // Each run starts with fresh variables, so values from an earlier run do not carry over.
        this.variables = new BaseContext();
        if (this.source == null) {
            // The procedure is resolved only once, and later runs reuse it.
            this.source = context.resolveProcedure(this.queryName);
        }
        // Called for the variables it fills, while its return value is ignored.
        ScriptHelper.parseSourceName(this.query + this.suffix, this.variables);
        runOperation(this.source, context);
    }

    private void invokeOperation(ProcedureInterface require, ProcedureRequest context) throws ProcessingException {
        int requireId = OperationCache.find(require);
        // A result of -1 means no cached run exists. Otherwise the cached rows are added and
        // pushed one by one, and the procedure is not called.
        if (requireId != -1) {
            // Serve the rows of an operation that has already been run
            ItemContext subContext = new ItemContext(((ItemContext) context.getInputContext()).getItem().filter("*", true));
            OperationCache.prepare(subContext, requireId);
            ResultRow[] rows = OperationCache.getRows(requireId);
            for (ResultRow row : rows) {
                context.getResults().add(row);
                context.pushRow();
            }
            return;
        }
        InterruptCallback interruptCB = null;
        // Registration happens only for an interruptible procedure when the context supplies an
        // interrupt callback, and the finally block unregisters it even if handleRow fails.
        if ((require instanceof InterruptibleOperation) && context.getProperty("interruptcallback") != null) {
            interruptCB = (InterruptCallback) context.getProperty("interruptcallback");
            interruptCB.register((InterruptibleOperation) require);
        }
        try {
            require.handleRow(context);
        } finally {
            if (interruptCB != null) {
                interruptCB.unregister((InterruptibleOperation) require);
            }
        }
    }

    public void runOperation(ProcedureInterface require, ContextHolder context) throws ProcessingException {
        // The operation info is created once and kept for later runs. A null procedure name leaves
        // the source list unset.
        if (this.tableState == null) {
            this.tableState = new OperationInfo(null, this.displayName);
            String sourceName = require.getName();
            if (sourceName != null) {
                this.tableState.setSources(new String[]{sourceName});
            }
        }
        // In info mode the procedure is not run, and only a description of the operation is
        // written.
        if (context.outputSettings.kind == null || !context.outputSettings.kind.equals("info")) {
            this.variables.copyFrom(context.peekScope());
            BaseContext init = this.tableState.buildInput(this.variables, context);
            // The scope values are always used to build the input, but they are merged into it
            // only when the info does not ignore variables.
            if (!this.tableState.ignoreVariables) {
                init.copyFrom(this.variables);
            }
            ItemContext select = new ItemContext(init);
            ItemContext p = new ItemContext(context.peekMeta());
            // Both objects come from the same _output item. procCtx holds the _path value only
            // while the procedure runs, and the finally block clears it.
            ItemContext proc = new ItemContext(context.ensureItem("_output"));
            BaseContext procCtx = context.ensureItem("_output");
            String columns = this.tableState.getColumns();
            // Recorded so that onItem can forward each produced row to the callback that was
            // active when this run started.
            this.nextOperation = context.peekCallback();
            if (!StringUtil.isNullOrEmpty(columns)) {
                p.setColumns(columns);
            }
            try {
                procCtx.setValue("_path", (String) context.formats.peek());
                invokeOperation(require, new ProcedureRequest(context, select, p, proc, this));
            } catch (Exception ex) {
                // Script and flow exceptions pass through unchanged. Any other exception, and any
                // ProcessingException that has no source, is wrapped with this query's source
                // name, and all other errors are rethrown as they are.
                if (ex instanceof RsbScriptException) {
                    throw ((RsbScriptException) ex);
                }
                if (ex instanceof ScriptFlowException) {
                    throw ((ScriptFlowException) ex);
                }
                if (!(ex instanceof ProcessingException)) {
                    throw new ProcessingException(ScriptHelper.getSourceName(this.queryName), ex.getMessage(), ex);
                }
                if (((ProcessingException) ex).getSource() == null || ((ProcessingException) ex).getSource().length() == 0) {
                    throw new ProcessingException(ScriptHelper.getSourceName(this.queryName), ((ProcessingException) ex).getMessage(), ex);
                }
                throw ((ProcessingException) ex);
            } finally {
                procCtx.setValues("_path", (Vector) null);
            }
        } else {
            this.tableState.describe(context);
        }
    }

    @Override
    public void onItem(ContextHolder context, BaseContext variables) throws ProcessingException {
        if (this.nextOperation != null) {
            BaseContext current = context.peekContext();
            BaseContext output = context.ensureItem("_output");
            // Copying is skipped when the current item is already the output item, which avoids
            // copying it onto itself.
            if (current != output) {
                current.copyFrom(output);
            }
            this.nextOperation.onItem(context, variables);
        }
    }
}
