package LorraRex;

import java.math.BigDecimal;

public class AddFunction extends FunctionBase implements ValueFunction
{
	
	@Override
	public String apply(String valueToModify, String[] values) throws ProcessingException
	{
	    // With no argument the value is incremented by one; an unparsable value counts as zero, so
	    // "abc" gives 1.
	    BigDecimal lhs, rhs = BigDecimal.ONE;

	    lhs = DecimalUtil.parse(valueToModify, BigDecimal.ZERO);
	    
	    if ((values != null) && (values.length > 0))
	        rhs = DecimalUtil.parse(values[0], rhs);
	    
	    return DecimalUtil.format(lhs.add(rhs));
	}
}
