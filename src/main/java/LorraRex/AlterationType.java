package LorraRex;

/**
 * What an ALTER TABLE changes.
 */
public enum AlterationType {
  /**
   * The only change an ALTER TABLE statement can carry.
   */
  ADD_COLUMN
}
