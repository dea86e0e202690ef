package LorraRex;

public class CheckDigitFunction extends BaseFunction implements ValueFunction
{
	
	// Returns only the check digit, not the value with the digit appended.
	@Override
	public String apply(String value, String[] values) throws ProcessingException
	{
	    int n = 0;
	    int checksumType = 0;

	    if (StringUtil.isNullOrEmpty(value))
	        return "";
	    if ((values != null) && (values.length > 0))
	    {
	        // Only "GS1-128" is accepted, without regard to case; no type given means the same
	        // check.
	        if (StringUtil.equalsIgnoreCase("GS1-128", values[0]))
	            checksumType = 0;
	        else
	            throw new ProcessingException("checksum", "Unknown checksum type: " + values[0] + ".");
	    }
	    
	    switch (checksumType)
	    {
	        case 0:
	            // mod 10: digits at odd positions from the right weigh 3, the rest 1
	            for (int i = value.length() - 1; i >= 0; i -= 2)
	                n += StringUtil.toInt(value.substring(i, i + 1), 0);

	            n *= 3;
	            for (int i = value.length() - 2; i >= 0; i -= 2)
	                n += StringUtil.toInt(value.substring(i, i + 1), 0);

	            // When the sum is a multiple of 10 this gives 10, which the final mod 10 turns
	            // into 0.
	            n = 10 - n % 10;
	            break;
	    }
	    return StringUtil.intToText(n % 10);
	}
}
