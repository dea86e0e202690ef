package LorraRex;

/**
 * The description of a column of a table, view or procedure.
 */
public class ColumnMeta {
  public String name;
  private boolean key;

  public String getName() {
    return name;
  }

  public boolean isKey() {
    return key;
  }

  /** Builds a column description. */
  public static class Builder {
    private final ColumnMeta column = new ColumnMeta();

    public Builder setName(String name) {
      column.name = name;
      return this;
    }

    public Builder setKey(boolean key) {
      column.key = key;
      return this;
    }

    public ColumnMeta build() {
      return column;
    }
  }
}
