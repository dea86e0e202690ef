/*
 * Lists the five kinds of bound a window frame edge can take.
 */
package LorraRex;

public enum WindowFrameBound {
    UNBOUNDED_PRECEDING,
    UNBOUNDED_FOLLOWING,
    CURRENT_ROW,
    PRECEDING,
    FOLLOWING;
}
