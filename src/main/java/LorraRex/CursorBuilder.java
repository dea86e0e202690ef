package LorraRex;

/**
 * Builds cursors over the metadata of a repository, with the given columns.
 */
public abstract class CursorBuilder {
  protected final MetadataRepository repository;
  protected final ColumnMeta[] columns;

  /**
   * Both are kept as given, without copying.
   */
  public CursorBuilder(MetadataRepository repository, ColumnMeta[] columns) {
    this.repository = repository;
    this.columns = columns;
  }

  public MetadataRepository getMetadata() {
    return repository;
  }

  /** A row per schema of the repository. */
  public abstract SelectStatement getSchemas() throws Exception;
}
