package LorraRex;

/**
 * The session a statement runs in.
 */
public class Session {
}
