package LorraRex;

/**
 * The CROSS APPLY clause of a table. Statements with it are not parsed; the type keeps the place of the clause in a
 * {@link TableName}.
 */
public class CrossApplyClause {
}
