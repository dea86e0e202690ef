/*
 * Both methods split at the last dot; with no dot the package is empty and the simple name is the
 * whole name.
 */
package LorraRex;

/**
 * Parts of dotted class names.
 */
public class NameUtil {
  public static String getPackageName(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(0, dot);
  }

  public static String getSimpleName(String name) {
    return name.substring(name.lastIndexOf('.') + 1);
  }
}
