package LorraRex;

/**
 * Where a transfer writes: the dialect of the open cache database.
 */
public class TransferSource {
  final SqlDialect dialect;

  public TransferSource(SqlDialect dialect) {
    this.dialect = dialect;
  }
}
