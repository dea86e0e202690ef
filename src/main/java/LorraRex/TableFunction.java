package LorraRex;

/**
 * A table-valued function a table is read from. Statements with it are not parsed; the type keeps the place of the clause in a
 * {@link TableName}.
 */
public class TableFunction {
}
