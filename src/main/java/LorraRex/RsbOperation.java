package LorraRex;

import java.util.Vector;

/**
 * Runs a procedure with the caller's inputs and forwards each produced row to the context's item
 * handler.
 */
public class RsbOperation implements ItemHandler, ExecutableOperation {
    private ItemHandler nextOperation;
    private String query = "";
    private ProcedureInterface source;
    private OperationInfo tableState = null;
    private String queryName;
    private String displayName;
    private DataItem variables = new DataItem();
    private String suffix = "";

    /**
     * Query variant: the operation is looked up by name at execute time.
     */
    public RsbOperation(String query) throws RsbException {
        this.query = query;
        this.queryName = RsbUtil.parseQuery(query, this.variables);
        this.displayName = this.queryName;
    }

    public RsbOperation(ProcedureInterface source) throws RsbException {
        this.source = source;
        this.queryName = RsbUtil.getOperationName(source);
        this.displayName = "RSBOperation";
    }

    @Override
    public void execute(ContextHolder context, boolean autocommit) throws RsbException {
        // Variables are reset each run so values from a previous run do not leak.
        this.variables = new DataItem();
        if (this.source == null) {
            this.source = context.getOperation(this.queryName);
            // The suffix is appended before the query is parsed again into variables.
            RsbUtil.parseQuery(this.query + this.suffix, this.variables);
        }
        runOperation(this.source, context);
    }

    private void invokeOperation(ProcedureInterface require, OperationContext context) throws RsbException {
        int requireId = OperationCache.find(require);
        // A cached operation's rows are replayed instead of running it again.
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
        // Interruptible operations are registered only while running and always unregistered
        // afterwards.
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

    public void runOperation(ProcedureInterface require, ContextHolder context) throws RsbException {
        // Built once and reused on later runs.
        if (this.tableState == null) {
            this.tableState = new OperationInfo(null, this.displayName);
            String sourceName = require.getName();
            if (sourceName != null) {
                this.tableState.setSources(new String[]{sourceName});
            }
        }
        // In "info" mode the operation is only described, not run.
        if (context.request.mode == null || !context.request.mode.equals("info")) {
            this.variables.copyFrom(context.getInputItem());
            DataItem init = this.tableState.buildInput(this.variables, context);
            // Unless told to ignore them, caller variables overwrite the built input.
            if (!this.tableState.ignoreVariables) {
                init.copyFrom(this.variables);
            }
            ItemContext select = new ItemContext(init);
            ItemContext p = new ItemContext(context.getQueryItem());
            ItemContext proc = new ItemContext(context.getOutputItem());
            DataItem procCtx = context.getOutputItem();
            String columns = this.tableState.getColumns();
            this.nextOperation = context.getItemHandler();
            if (!RsbUtil.isEmpty(columns)) {
                p.setColumns(columns);
            }
            try {
                // The current path is exposed to the operation as "_path" and cleared afterwards,
                // even on failure.
                procCtx.setValue("_path", (String) context.pathStack.peek());
                invokeOperation(require, new OperationContext(context, select, p, proc, this));
            } catch (Exception ex) {
                if (ex instanceof RsbScriptException) {
                    throw ((RsbScriptException) ex);
                }
                if (ex instanceof ScriptFlowException) {
                    throw ((ScriptFlowException) ex);
                }
                if (!(ex instanceof RsbException)) {
                    throw new RsbException(RsbUtil.getSourceName(this.queryName), ex.getMessage(), ex);
                }
                if (((RsbException) ex).getSource() == null || ((RsbException) ex).getSource().length() == 0) {
                    throw new RsbException(RsbUtil.getSourceName(this.queryName), ((RsbException) ex).getMessage(), ex);
                }
                throw ((RsbException) ex);
            } finally {
                procCtx.setValues("_path", (Vector) null);
            }
        } else {
            this.tableState.describe(context);
        }
    }

    @Override
    public void handleItem(ContextHolder context, DataItem variables) throws RsbException {
        if (this.nextOperation != null) {
            DataItem cur = context.getCurrentItem();
            DataItem pp = context.getOutputItem();
            // Copies output values into the current item before forwarding, unless they are the
            // same item.
            if (cur != pp) {
                cur.copyFrom(pp);
            }
            this.nextOperation.handleItem(context, variables);
        }
    }
}
