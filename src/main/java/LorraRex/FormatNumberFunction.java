/*
 * Formats a decimal value with US separators and a fixed number of fraction digits: two by
 * default, or the first argument.
 */
package LorraRex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class FormatNumberFunction extends BaseFunction implements ValueFunction
{

	@Override
	public String apply(String value, String[] values) throws ProcessingException
	{
	    int scale = 2;

	    if ((values != null) && (values.length > 0))
	        scale = StringUtil.toInt(values[0], scale);
	    
	    BigDecimal num = StringUtil.parseDecimal(value, BigDecimal.ZERO);
	    // Locale.US fixes comma grouping and a dot decimal point, so 1234.5 at scale 2 prints
	    // "1,234.50".
	    NumberFormat nf = NumberFormat.getInstance(Locale.US);

	    // a negative scale leaves the fraction digits unchanged
	    if (scale >= 0)
	    {
	        nf.setMaximumFractionDigits(scale);
	        nf.setMinimumFractionDigits(scale);
	        // Rounding half up before formatting turns 2.345 into 2.35, where NumberFormat's
	        // default half-even rounding would give 2.34.
	        num = num.setScale(scale, RoundingMode.HALF_UP);
	    }

	    return nf.format(num);
	}

}
