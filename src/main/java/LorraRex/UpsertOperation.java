/*
 * Runs the insert command with its statement type set to UPSERT. clone builds an instance without
 * a session and copies this command's state into it.
 */
package LorraRex;

public class UpsertOperation extends InsertCommand {
    public UpsertOperation(SqlContext session) {
        super(session);
        this.statementType = "UPSERT";
    }

    public UpsertOperation(ResultCursor ctx, SqlContext session) throws Exception {
        super(ctx, session);
        this.statementType = "UPSERT";
    }

    @Override
    public Object clone() {
        UpsertOperation obj = new UpsertOperation(null);
        obj.copyFrom(this);
        return obj;
    }
}
