package LorraRex;

/**
 * Marks a procedure that may be told to stop while it runs.
 */
public interface InterruptibleOperation {
}
