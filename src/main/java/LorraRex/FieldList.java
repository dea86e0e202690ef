package LorraRex;

/**
 * The columns a query selects.
 */
public class FieldList {
}
