package LorraRex;

/**
 * Statement operation whose type is UPSERT.
 */
public class UpsertOperation extends StatementOperation {
    public UpsertOperation(ConnectionSession session) {
        super(session);
        this.statementType = "UPSERT";
    }

    public UpsertOperation(ResultCursor ctx, ConnectionSession session) throws Exception {
        super(ctx, session);
        this.statementType = "UPSERT";
    }

    @Override
    public Object clone() {
        // Copy gets no session of its own; copyFrom fills its state from this one.
        UpsertOperation obj = new UpsertOperation(null);
        obj.copyFrom(this);
        return obj;
    }
}
