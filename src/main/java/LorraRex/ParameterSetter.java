/*
 * Listener, extending BaseListener, whose callbacks receive parameter values either by position or
 * by name, as strings, integers, boolean arrays or bytes.
 */
package LorraRex;

public interface ParameterSetter extends BaseListener {
  public void setStringParam(int index, String s);

  public void setNamedIntParam(String name, int value, String mode);

  public void setStringParamB(int index, String s);

  public void setStringParamC(int index, String s);

  public void setIntStringParam(int count, String text, int kind, String subtype);

  public void setIntStringParamB(int count, String text, int kind, String subtype);

  public void setTypedStringParam(int index, String text, String type);

  /**
   * Receives a flag array along with its text, count and subtype.
   */
  public void setBooleanArrayParam(int index, String text, int count, String subtype, boolean[] flags);

  public void setStringParamD(int index, String s);

  public void setStringParamE(int index, String s);

  /**
   * Delivers a byte payload together with a path and text descriptors.
   */
  public void setBytesParam(int count, String text, int kind, String subtype, String path, byte[] data);

  public void setNamedStringParam(String name, String value, String text);

  public void setFiveStringParam(String a, String b, String c, String d, String e);

  public void setMixedParam(String text, String s1, String s2, int number, String s3);
}
