package LorraRex;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The definition of a table, view or procedure: its name, catalog and schema, its attributes
 * (names ignore case; other:get and the like), the columns of a column file and, for one defined
 * by a script, the script's text.
 */
public class TableInfo {
  private String name;
  private String catalog;
  private String schema;
  private String type = "TABLE";
  private String content;
  final Hashtable<String, String> attributes = new Hashtable<String, String>();
  private final ArrayList<ColumnMeta> columns = new ArrayList<ColumnMeta>();

  public String getName() {
    return name;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  /** TABLE or VIEW. */
  public String getType() {
    return type;
  }

  public String getAttribute(String name) {
    return attributes.get(name.toLowerCase());
  }

  public ArrayList<ColumnMeta> getColumns() {
    return columns;
  }

  public String getContent() {
    return content;
  }

  public TableName getDefinition() {
    return TableName.builder(catalog, schema, name).setSource(new SourceInfo(schema)).build();
  }

  /** Builds a table definition. */
  public static class Builder {
    private final TableInfo table = new TableInfo();

    public Builder setName(String name) {
      table.name = name;
      return this;
    }

    public Builder setCatalog(String catalog) {
      table.catalog = catalog;
      return this;
    }

    public Builder setSchema(String schema) {
      table.schema = schema;
      return this;
    }

    public Builder setType(String type) {
      table.type = type;
      return this;
    }

    public Builder setProperty(String name, String value) {
      if (value != null) {
        table.attributes.put(name.toLowerCase(), value);
      }
      return this;
    }

    public Builder addColumn(ColumnMeta column) {
      table.columns.add(column);
      return this;
    }

    public TableInfo build() {
      return table;
    }
  }
}
