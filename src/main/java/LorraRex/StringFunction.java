/*
 * Selector function that returns the converted selector and ignores params.
 */
package LorraRex;

public class StringFunction extends SelectorFunction implements ScalarFunction {
	
	@Override
	public String evaluate(String selector,String[] params) throws ProcessingException {
		// A null or empty selector gives "" without calling convert.
		if ( StringUtil.isNullOrEmpty( selector )) {
			return "";
		}
		return StringUtil.convert( selector );
	}
	
}
