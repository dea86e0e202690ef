package LorraRex;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

/**
 * The description of a column of a table, view or procedure: where it belongs, its name and JDBC
 * type, whether it is a key, read-only or required, and its other attributes (names ignore case),
 * such as other:internalname.
 */
public class ColumnMeta {
  public String name;
  public String tableName;
  /**
   * VARCHAR when no type is given.
   */
  public int dataType = Types.VARCHAR;
  /** Left out of the OLAP annotations. */
  public boolean excluded;
  /** Set once the annotations of a metadata walk are in the attributes. */
  public boolean annotated;
  /** Metadata that an annotation adds, moved into the attributes with it. */
  public Hashtable<String, String> metadata;
  private String catalog;
  private String schema;
  private String tableAlias;
  private String label;
  /**
   * 2000 is the size of columns built without one.
   */
  private int size = 2000;
  private boolean key;
  private boolean readOnly;
  private boolean required;
  private int direction;
  /**
   * 3 means a result column until setDirection says otherwise.
   */
  private int type = 3;
  /**
   * Keys are stored lower-cased, so setProperty and getAttribute ignore case.
   */
  final Hashtable<String, String> attributes = new Hashtable<String, String>();

  public ColumnMeta(String table, String tableAlias, String name, String alias, int sqlType, int size) {
    this.tableName = table;
    this.tableAlias = tableAlias;
    this.name = name;
    this.label = alias;
    this.dataType = sqlType;
    this.size = size;
  }

  /**
   * A column of a listing: the place, names, JDBC type and size, and whether it is a key, read-only
   * or required; the other arguments (ordinal, precision, scale, radix, the other flags, default,
   * source and extensions) have no use here.
   */
  public ColumnMeta(int ordinal, String catalog, String schema, String table, String tableAlias, String name, String label, int sqlType,
      int precision, int size, int scale, int radix, boolean key, boolean readOnly, boolean required, boolean nullable,
      boolean searchable, boolean autoIncrement, boolean hidden, Object defaultValue, Object source, List extensions) {
    this(table, tableAlias, name, label, sqlType, size);
    this.catalog = catalog;
    this.schema = schema;
    this.key = key;
    this.readOnly = readOnly;
    this.required = required;
  }

  /**
   * Only for the Builder, which fills the fields itself.
   */
  private ColumnMeta() {
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    // Falls back to the name when no alias was given.
    return label != null ? label : name;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getTableName() {
    return tableName;
  }

  public int getDataType() {
    return dataType;
  }

  public int getSize() {
    return size;
  }

  /** What the column is: 3 a result column, otherwise a parameter. */
  public int getType() {
    return type;
  }

  /** The direction of a parameter: 1 input, 2 output. */
  public int getDirection() {
    return direction;
  }

  public boolean isKey() {
    return key;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isRequired() {
    return required;
  }

  /** The category of the column (other:category), such as Information. */
  public String getCategory() {
    return getAttribute("other:category");
  }

  public String getAttribute(String name) {
    // Lower-cased to match the keys that setProperty stores; a null name throws.
    return attributes.get(name.toLowerCase());
  }

  /** The JDBC type of a type name (string, int, long, bool, datetime, date, time, decimal, double). */
  public static int sqlType(String typeName) {
    // A null or unknown name maps to VARCHAR; for example, "BigInt" gives BIGINT.
    switch (typeName == null ? "" : typeName.toLowerCase()) {
      case "int": case "integer": return Types.INTEGER;
      case "long": case "bigint": return Types.BIGINT;
      case "bool": case "boolean": return Types.BOOLEAN;
      case "datetime": case "timestamp": return Types.TIMESTAMP;
      case "date": return Types.DATE;
      case "time": return Types.TIME;
      case "decimal": return Types.DECIMAL;
      case "double": case "float": return Types.DOUBLE;
      default: return Types.VARCHAR;
    }
  }

  /** Builds a column description. */
  public static class Builder {
    /**
     * Each builder holds a single instance and build returns that same instance, so setters called
     * after build still change the column.
     */
    private final ColumnMeta column = new ColumnMeta();

    public Builder setName(String name) {
      column.name = name;
      return this;
    }

    public Builder setTable(String table) {
      column.tableName = table;
      return this;
    }

    public Builder setSchema(String schema) {
      column.schema = schema;
      return this;
    }

    public Builder setCatalog(String catalog) {
      column.catalog = catalog;
      return this;
    }

    /** The type by name, as sqlType reads it. */
    public Builder setType(String typeName) {
      column.dataType = sqlType(typeName);
      return this;
    }

    /** Where the column's value is in an item of the answer, as a path (fields/System.Title). */
    public Builder setPath(String path) {
      return setProperty("other:path", path);
    }

    /** The URL parameter that a value of the column fills, which makes it filterable; none when empty. */
    public Builder setTypeName(String typeName) {
      // A null or empty value leaves the column unfilterable.
      if (!StringUtil.isNullOrEmpty(typeName)) {
        setProperty("other:filtername", typeName);
        setProperty("other:filterable", "true");
      }
      return this;
    }

    public Builder setDescription(String description) {
      return setProperty("description", description);
    }

    public Builder setArray(Boolean array) {
      // A null array is stored as the text "null", since String.valueOf of a null object gives
      // that text.
      return setProperty("other:isarray", String.valueOf(array));
    }

    public Builder setEnabled(boolean enabled) {
      return setProperty("other:enabled", String.valueOf(enabled));
    }

    public Builder setAlias(boolean alias) {
      return setProperty("other:alias", String.valueOf(alias));
    }

    public Builder setKey(boolean key) {
      column.key = key;
      return this;
    }

    public Builder setRequired(boolean required) {
      column.required = required;
      return this;
    }

    public Builder setDirection(int direction) {
      column.direction = direction;
      // Direction 1 (input) makes the column a parameter; any other direction makes it a result
      // column.
      column.type = direction == 1 ? 1 : 3;
      return this;
    }

    public Builder setProperty(String name, String value) {
      // A null value is skipped, so any earlier value stays.
      if (value != null) {
        column.attributes.put(name.toLowerCase(), value);
      }
      return this;
    }

    public ColumnMeta build() {
      return column;
    }
  }
}
