/*
 * Converts a value to the Java numeric type matching the JDBC type given at construction, through
 * ValueConverter. Zero is passed as the fallback for each integer and floating type, and null for
 * NUMERIC and DECIMAL. Any other JDBC type raises an error.
 */
package LorraRex;

import java.math.BigDecimal;
import java.sql.Types;

class NumericValueCaster implements ValueCaster
{
    private ValueConverter converter = new ValueConverter();
    private int sqlType;

    public NumericValueCaster(int sqlType)
    {
        this.sqlType = sqlType;
    }

    @Override
    public Object cast(Object value, TransferConfig config) throws Exception
    {
        // Null passes through for every type, before the type switch.
        if (value == null)
            return null;

        switch (sqlType)
        {
            case Types.TINYINT:
            {
                return converter.toByte(value, (byte) 0);
            }
            case Types.BIGINT:
            {
                return converter.toLong(value, 0L);
            }
            case Types.NUMERIC:
            case Types.DECIMAL:
            {
                // NUMERIC and DECIMAL pass null, not zero, as the converter's fallback.
                return converter.toBigDecimal(value, (BigDecimal) null);
            }
            case Types.INTEGER:
            {
                return converter.toInt(value, 0);
            }
            case Types.SMALLINT:
            {
                return converter.toShort(value, (short) 0);
            }
            case Types.FLOAT:
            {
                return converter.toFloat(value, 0F);
            }
            case Types.DOUBLE:
            {
                return converter.toDouble(value, 0D);
            }
            // Any type not listed above, including character types, raises an error naming the
            // value's class.
            default:
                throw new ProcessingException("NumericValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")");
        }

    }
}
