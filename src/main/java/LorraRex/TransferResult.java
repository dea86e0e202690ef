package LorraRex;

/**
 * What a transfer did: the number of rows it wrote.
 */
public class TransferResult {
  public int rowCount;
}
