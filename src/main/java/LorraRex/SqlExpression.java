package LorraRex;

/**
 * An expression or condition of a SQL statement.
 */
public abstract class SqlExpression extends SqlNode {
}
