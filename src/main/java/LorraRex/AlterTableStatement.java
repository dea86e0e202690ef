package LorraRex;

/**
 * ALTER TABLE: the table and what is changed in it.
 */
public class AlterTableStatement extends SqlStatement {
  /** A change of a table: its kind and the column it is about. */
  public static class Alteration {
    private final AlterationType type;
    /**
     * The column the change is about; for ADD_COLUMN, the one added.
     */
    final ColumnDataType column;

    public Alteration(AlterationType type, ColumnDataType column) {
      this.type = type;
      this.column = column;
    }

    public AlterationType getType() {
      return type;
    }
  }

  private final Alteration alteration;

  public AlterTableStatement(SqlContext context, TableName table, Alteration alteration) {
    // Reported as UNKNOWN; only the alteration says what the statement does.
    super(context, OperationType.UNKNOWN);
    setTable(table);
    this.alteration = alteration;
  }

  public Alteration getAlteration() {
    return alteration;
  }
}
