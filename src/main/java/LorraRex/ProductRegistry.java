package LorraRex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The products whose connection property definitions ship with the driver. Index 0 is the generic
 * "jdbc" set; further names would act as URL prefixes of their own.
 */
public class ProductRegistry {
  public static String[] productNames = {"jdbc"};

  /**
   * Reads the definitions of a product from the resource {@code <product>-properties.tsv}, or
   * returns null when the product has none.
   */
  public static PropertyDefinitions getDefinitions(String product) {
    List<String[]> rows = readRows(product + "-properties.tsv");
    return rows == null ? null : new PropertyDefinitions(rows);
  }

  /** The tab-separated rows of a resource (lines starting with # left out), or null when there is none. */
  public static List<String[]> readRows(String resource) {
    // A relative name resolves against this class's package, so the file sits beside the class in
    // the LorraRex resource folder.
    InputStream in = ProductRegistry.class.getResourceAsStream(resource);
    if (in == null) {
      return null;
    }
    ArrayList<String[]> rows = new ArrayList<String[]>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Blank lines and # lines are skipped, so an empty resource gives an empty list, not null.
        if (!line.isEmpty() && !line.startsWith("#")) {
          // The limit -1 keeps trailing empty fields, so a row ending in tabs still has all its
          // columns.
          rows.add(line.split("\t", -1));
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read " + resource, e);
    }
    return rows;
  }
}
