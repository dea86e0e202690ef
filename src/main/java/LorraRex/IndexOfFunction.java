/*
 * Returns, as text, the 1-based position of the first element of pText equal to pItem[0], or -1 if
 * there is none; for example, {"a","b"} with "b" gives "2".
 */
package LorraRex;

/**<p>
 *  返回第二个参数在第一个数组中首次出现的位置(从1开始). 没有找到则返回-1.
 *</p>
 */
public class IndexOfFunction implements ScalarFunction {

  @Override
  public String indexOf(String[] pText, String[] pItem)
      throws ProcessingException {
    if (pItem.length < 1) {
      throw new ProcessingException(StringUtil.nameOf(this),
          "You must set one parameter.");
    }
    for (int i = 0; i < pText.length; i++) {
      if (pText[i] != null && pText[i].equals(pItem[0])) {
        return StringUtil.intToText(i + 1);
      }
    }
    return StringUtil.intToText(-1);
  }
}
