/*
 * Scalar function that takes year, month and day as three string parameters and returns the date
 * formatted by DateTimeValue.
 */
package LorraRex;

public class DateParts extends BaseFunction implements ScalarFunction {
	
	@Override
	public String evaluate(String[] params) throws ProcessingException {
		// Any count other than three is rejected before parsing starts.
		if ( params.length != 3) 
		{
			throw ErrorFactory.create(StringUtil.nameOf(this), "You must set three parameters.", new Object[ 0 ] );
		}
		
		int year, month, day;
		
		// Each part is parsed on its own so that the error names the part that is not an integer.
		try {
			year = Integer.parseInt(params[0]);
		} catch(Exception e) {
			throw ErrorFactory.create(StringUtil.nameOf(this), "Year is not a valid value.", new Object[ 0 ] );
		}

		try {
			month = Integer.parseInt(params[1]);
		} catch(Exception e) {
			throw ErrorFactory.create(StringUtil.nameOf(this), "Month is not a valid value.", new Object[ 0 ] );
		}

		try {
			day = Integer.parseInt(params[2]);
		} catch(Exception e) {
			throw ErrorFactory.create(StringUtil.nameOf(this), "Day is not a valid value.", new Object[ 0 ] );
		}
		
		return new DateTimeValue( year, month, day ).format();
	}
	
}
