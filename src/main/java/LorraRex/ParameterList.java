package LorraRex;

import java.util.ArrayList;

/**
 * A list of the items of a statement (columns, tables, parameters); clone copies the list, not the
 * items.
 */
public class ParameterList<T> extends ArrayList<T> {
}
