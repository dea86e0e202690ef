package LorraRex;

import java.util.Hashtable;

/**
 * Named sources kept in memory (script text, templates) as text, bytes or streams.
 */
public class DataStore extends Hashtable<String, Object> {
}
