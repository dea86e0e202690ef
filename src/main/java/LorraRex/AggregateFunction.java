package LorraRex;

/**
 * A function over the values of many rows.
 */
public interface AggregateFunction {
}
