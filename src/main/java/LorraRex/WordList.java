package LorraRex;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Words a database reserves, which a name must be quoted to use.
 */
public class WordList extends ArrayList<String> {
  /**
   * Appends in array order and keeps duplicates; a null array throws.
   */
  public void addAll(String[] words) {
    Collections.addAll(this, words);
  }
}
