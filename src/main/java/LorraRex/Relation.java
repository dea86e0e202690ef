package LorraRex;

/**
 * A relation of a query plan to another source of rows.
 */
public class Relation {
}
