package LorraRex;

/**
 * Words a database reserves, which a name must be quoted to use.
 */
public class WordList extends java.util.ArrayList<String> {
  public void addAll(String[] words) {
    java.util.Collections.addAll(this, words);
  }
}
