/*
 * Plain mutable holder pairing a single string value with two string lists.
 */
package LorraRex;

import java.util.Vector;

class ArgumentHolder
{
  public String value = "";
  public Vector<String> values = new Vector<String>();
  public Vector<String> labels = new Vector<String>();
}
