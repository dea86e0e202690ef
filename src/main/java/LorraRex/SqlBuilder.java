package LorraRex;

/**
 * Writes a statement as SQL through the builder of its kind, in the dialect of the context set.
 */
public class SqlBuilder {
  private final CreateTableBuilder builder;
  private SqlContext context;

  private SqlBuilder(CreateTableBuilder builder) {
    this.builder = builder;
  }

  public static SqlBuilder forBuilder(CreateTableBuilder builder) {
    return new SqlBuilder(builder);
  }

  public void setContext(SqlContext context) {
    this.context = context;
  }

  public String build(SqlStatement statement) throws Exception {
    // Only a CreateTableStatement passes the cast; the context is whatever setContext left, null
    // if it was never called.
    return builder.build((CreateTableStatement) statement, context);
  }
}
