package LorraRex;

/**
 * A schema definition that schema nodes belong to.
 */
public class Schema {
}
