/*
 * Adds the first argument to the value as decimals. An unparsable value counts as zero, and a
 * missing argument makes the addend one.
 */
package LorraRex;

import java.math.BigDecimal;

public class AddFunction extends BaseFunction implements ValueFunction
{
	
	@Override
	public String apply(String valueToModify, String[] values) throws ProcessingException
	{
	    // The addend starts at one, so with no argument the value is incremented: "5" becomes 5 +
	    // 1.
	    BigDecimal lhs, rhs = BigDecimal.ONE;

	    lhs = StringUtil.parseDecimal(valueToModify, BigDecimal.ZERO);
	    
	    if ((values != null) && (values.length > 0))
	        rhs = StringUtil.parseDecimal(values[0], rhs);
	    
	    return StringUtil.formatDecimal(lhs.add(rhs));
	}
}
