/*
 * Enumerates seven table name kinds; the constants carry no data.
 */
package LorraRex;

public enum TableNameType {
  NestedJoin,
  NestedQuery,
  SimpleTable,
  JoinPart,
  CrossApply,
  Pivot,
  TVF
}
