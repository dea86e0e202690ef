/*
 * Wraps one typed cell value, a java.sql.Types code plus a coarse ValueType, together with its
 * locale and date format. Typed readers all work from the same formatted string: asString formats
 * the raw value through formatValue, and asInt, asLong, asDouble, asBoolean and asObject parse
 * that string back under the same locale. asDateTime parses once and caches the result, and clone
 * copies the cache into a separate instance.
 */
package LorraRex;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public final class CellValue implements DataValue {
  /**
   * Used by the typed-code constructors when no format is given. The ValueType constructors leave
   * dateFormat null, so formatValue skips date handling for them.
   */
  public static final DateTimeFormats DATE_FORMAT = new DateTimeFormats("yyyy-MM-dd'T'HH:mm:ss.fffzzz", null, null, null);

  /**
   * Shared instances handed out by the static factories. NULL_VALUE reports isNull, and its type
   * code falls to VARCHAR because it is neither NUMBER nor BOOLEAN.
   */
  private static CellValue NULL_VALUE = new CellValue(ValueType.NULL, "NULL");
  private static CellValue EMPTY_VALUE = new CellValue(ValueType.STRING, "");
  private static final CellValue TRUE_VALUE = new CellValue(ValueType.BOOLEAN, "TRUE");
  private static final CellValue FALSE_VALUE = new CellValue(ValueType.BOOLEAN, "FALSE");

  private int type;
  private ValueType valueType;
  private Object rawValue;
  private Locale locale;
  /**
   * Filled on the first successful parse in asDateTime and reused after that.
   */
  private DateTimeValue cachedDateTime;
  private DateTimeFormats dateFormat;
  private ValueConverter converter;

  public CellValue(ValueType type, String value) {
    this(type, value, Locale.US);
  }

  /**
   * For NUMBER the parsed form picks the type code: under Locale.US, "42" gives INTEGER,
   * "3000000000" gives BIGINT and "1.5" gives DECIMAL. Text that cannot be parsed still gets
   * DECIMAL.
   */
  public CellValue(ValueType type, String value, Locale locale) {
    this.dateFormat = null;
    this.valueType = type;

    if (type == ValueType.NUMBER) {
      try {
        Object numberValue = parseNumber(value, locale);
        if (numberValue instanceof Integer) {
          this.type = Types.INTEGER;
        } else if (numberValue instanceof Long) {
          this.type = Types.BIGINT;
        } else {
          this.type = Types.DECIMAL;
        }
      } catch (Exception x) {
        this.type = Types.DECIMAL;
      }
    } else if (type == ValueType.BOOLEAN) {
      this.type = Types.BOOLEAN;
    } else {
      this.type = Types.VARCHAR;
    }

    this.rawValue = value;
    this.locale = locale;
  }

  public CellValue(int type, Object value, DateTimeFormats dateFormat) {
    this(type, value, dateFormat, Locale.US, null);
  }

  public CellValue(int type, Object value, DateTimeFormats dateFormat, ValueConverter converter) {
    this(type, value, dateFormat, Locale.US, converter);
  }

  /**
   * The type code is kept as given, while valueType comes from typeOf, so a null value is always
   * NULL whatever the code.
   */
  public CellValue(int type, Object value, DateTimeFormats dateFormat, Locale locale, ValueConverter converter) {
    this.dateFormat = null;

    this.type = type;
    this.valueType = typeOf(type, value);
    this.rawValue = value;
    this.locale = locale;

    if (dateFormat != null) {
      this.dateFormat = dateFormat;
    } else {
      this.dateFormat = DATE_FORMAT;
    }

    this.converter = converter;
  }

  /**
   * Used only by clone, which fills every field through copyFrom.
   */
  private CellValue() {
    this.dateFormat = null;
  }

  public int getType() {
    return this.type;
  }

  public boolean isNull() {
    return this.rawValue == null || this.valueType == ValueType.NULL;
  }

  public ValueType getValueType() {
    return this.valueType;
  }

  public ValueConverter getConverter() {
    return this.converter;
  }

  public Locale getLocale() {
    return this.locale;
  }

  public Object getRawValue() {
    return this.rawValue;
  }

  public String asString(String defaultValue) {
    return asLocalizedString(defaultValue, this.locale);
  }
  
  /**
   * The given locale affects only number formatting; dates still use this instance's dateFormat.
   */
  public String asLocalizedString(String defaultValue, Locale locale) {
        String strValue;

        if (isNull()) {
      strValue = defaultValue;
    } else {
      strValue = formatValue(this.rawValue, defaultValue, this.dateFormat, locale);
    }

    return strValue;
  }

  /**
   * A DateTimeValue of kind 0 uses the full pattern, kind 1 the date pattern and kind 2 the time
   * pattern, the last two falling back to the full pattern. Other kinds still count as handled and
   * end in toString. A TimeValue is handled only when a time pattern is set.
   */
  public static String formatValue(Object value, String defaultValue, DateTimeFormats dateFormat, Locale locale) {
    String strValue = null;
    if (value != null) {
      boolean applied = false;
      
      if (dateFormat != null) {
        // Check to see if 'value' is an object and extract the "real" value according
        // to the dateFormat
        if ((value instanceof DateTimeValue)) {
          DateTimeValue obj = (DateTimeValue)value;
          applied = true;
          
          switch (obj.getKind()) {
          case 0: 
            value = obj.format(dateFormat.pattern);
            break;
          case 1: 
            value = obj.format(dateFormat.datePattern != null ? dateFormat.datePattern : dateFormat.pattern);
            break;
          case 2: 
            value = obj.format(dateFormat.timePattern != null ? dateFormat.timePattern : dateFormat.pattern);
          }
        } else if ((value instanceof TimeValue)) {
          TimeValue obj = (TimeValue)value;
          if (!StringUtil.isNullOrEmpty(dateFormat.timePattern)) {
            TimeValue.FormatOptions args = new TimeValue.FormatOptions();
            
            args.pattern = dateFormat.timePattern;
            value = obj.format(args);
            applied = true;
          }
        }
      }
      
      if (!applied) {
                // Example: Double 1234.5 with Locale.GERMANY gives "1234,5", with no grouping
                // separator.
                if (locale != null && (value instanceof Float || value instanceof Double || value instanceof BigDecimal)) {
                  NumberFormat formatter = NumberFormat.getInstance(locale);
                  // Lifts NumberFormat's default cap of three fraction digits, so 0.123456 is not
                  // rounded to 0.123.
                  formatter.setMaximumFractionDigits(Integer.MAX_VALUE);
                  formatter.setGroupingUsed(false);
                  value = formatter.format(value);
                }
                strValue = value.toString();
      } else {
        strValue = value.toString();
      }
    } else {
      strValue = defaultValue;
    }

    return strValue;
  }

  /**
   * A raw DateTimeValue is returned directly and never cached, and only an empty string yields
   * defaultValue. Anything else is parsed from its formatted text and cached.
   */
  public DateTimeValue asDateTime(DateTimeValue defaultValue) throws Exception {
    if (this.cachedDateTime == null) {
      if ((this.rawValue instanceof DateTimeValue)) {
        return (DateTimeValue)this.rawValue;
      } else {
        if (((this.rawValue instanceof String)) && (StringUtil.isNullOrEmpty((String)this.rawValue))) {
          return defaultValue;
        }
        this.cachedDateTime = DateTimeValue.parse(
          asString(null));
      }

    }

    return this.cachedDateTime;
  }

  public int asInt(int defaultValue) throws Exception {
    // Goes through the formatted string, so the number is formatted and parsed under the same
    // locale.
    return asInt(asString(null), defaultValue);
  }

  private int asInt(String stringValue, int defaultValue) throws Exception {
    return StringUtil.parseInt(stringValue, defaultValue, this.locale);
  }

  public long asLong(long defaultValue) throws Exception {
    return asLong(asString(null), defaultValue);
  }

  private long asLong(String stringValue, long defaultValue) throws Exception {
    return StringUtil.parseLong(stringValue, defaultValue, this.locale);
  }

  public double asDouble(double defaultValue) throws Exception {
    return StringUtil.parseDouble(
      asString(null), 
      defaultValue, this.locale);
  }

  public float asFloat(float defaultValue) throws Exception {
    return StringUtil.parseFloat(
      asString(null), 
      defaultValue, this.locale);
  }

  public BigDecimal asBigDecimal(BigDecimal defaultValue) throws Exception {
    return asBigDecimal(asString(null), defaultValue);
  }

  private BigDecimal asBigDecimal(String stringValue, BigDecimal defaultValue) throws Exception {
    return StringUtil.parseDecimal(stringValue, defaultValue, this.locale);
  }

  /**
   * TINYINT, SMALLINT and INTEGER read as int, and BIGINT as long. Every other code, VARCHAR
   * included, reads as BigDecimal, and a null string gives defaultValue.
   */
  public Object asObject(Object defaultValue) throws Exception {
    String stringValue = asString(null);
    Object value;
    if (stringValue == null) {
      value = defaultValue;
    } else {
      switch (this.type) {
      case Types.TINYINT: 
      case Types.SMALLINT: 
      case Types.INTEGER: 
        value = asInt(stringValue, 0);
        break;
      case Types.BIGINT: 
        value = asLong(stringValue, 0L);
        break;
      default: 
        value = asBigDecimal(stringValue, StringUtil.DEFAULT_DECIMAL);
      }

    }

    return value;
  }

  public boolean asBoolean(boolean defaultValue) throws Exception {
    return StringUtil.parseBoolean(asString(null), defaultValue);
  }

  public static CellValue nullValue() {
    return NULL_VALUE;
  }

  public static CellValue emptyValue() {
    return EMPTY_VALUE;
  }

  public static CellValue trueValue() {
    return TRUE_VALUE;
  }

  public static CellValue falseValue() {
    return FALSE_VALUE;
  }

  /**
   * Codes not listed here, such as Types.CHAR, map to UNKNOWN.
   */
  private static ValueType typeOf(int type, Object value) {
    if (value == null) {
      return ValueType.NULL;
    }

    switch (type) {
    case Types.TINYINT: 
    case Types.BIGINT: 
    case Types.DECIMAL: 
    case Types.INTEGER: 
    case Types.FLOAT: 
    case Types.SMALLINT: 
    case Types.NUMERIC: 
    case Types.DOUBLE: 
      return ValueType.NUMBER;
    case Types.DATE: 
    case Types.TIME: 
    case Types.TIMESTAMP: 
      return ValueType.DATETIME;
    case Types.BOOLEAN: 
      return ValueType.BOOLEAN;
    case Types.VARCHAR: 
      return ValueType.STRING;
    case Types.NULL: 
      return ValueType.NULL;
    case Types.BINARY: 
      return ValueType.BINARY;
    }
    return ValueType.UNKNOWN;
  }

  private static Object parseNumber(String value, Locale locale) throws Exception {
    NumberFormat parser;
    if (locale != null)
      parser = NumberFormat.getNumberInstance(locale);
    else {
      parser = NumberFormat.getInstance();
    }

    if ((parser instanceof DecimalFormat)) {
      // BigDecimal parsing is turned on only when the text holds a literal '.', whatever the
      // locale's own decimal separator is.
      int pointIdx = value.indexOf('.');

      if (pointIdx > -1) {
        DecimalFormat dfrm = (DecimalFormat)parser;
        dfrm.setParseBigDecimal(true);
      }

    }

    Number rawValue = parser.parse(value);

    if ((rawValue instanceof BigDecimal)) {
      BigDecimal bd = (BigDecimal)rawValue;
      // "2.0" keeps scale 1 and stays a BigDecimal, while scale 0 drops to a long.
      if (bd.scale() > 0) {
        return rawValue;
      }
      rawValue = bd.longValue();
    } else if ((rawValue instanceof Double)) {
      // The parser can yield a Double, for example beyond the long range, and that is returned
      // unchanged.
      return rawValue;
    }

    long longValue = rawValue.longValue();
    // "3000000000" exceeds Integer.MAX_VALUE and comes back as a Long; smaller values come back as
    // an Integer.
    if ((longValue < Integer.MIN_VALUE) || (longValue > Integer.MAX_VALUE)) {
      return Long.valueOf(longValue);
    }
    return rawValue.intValue();
  }

  @Override
  public Object clone()
  {
    // The converter is not among the copied fields, so a clone's converter is null.
    CellValue other = new CellValue();
    other.copyFrom(this);
    return other;
  }

  private void copyFrom(CellValue value) {
    this.type = value.type;
    this.valueType = value.valueType;
    this.rawValue = value.rawValue;
    // The clone gets its own DateTimeValue with the same instant and offset, so changes to one
    // cache do not reach the other.
    this.cachedDateTime = (value.cachedDateTime == null ? null : new DateTimeValue(value.cachedDateTime.getInstant()));
    if (this.cachedDateTime != null) {
      this.cachedDateTime.setOffset(value.cachedDateTime.getOffset());
    }
    this.dateFormat = value.dateFormat;
    this.locale = value.locale;
  }
}
