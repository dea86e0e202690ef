package LorraRex;

/**
 * How much of a statement's WHERE condition the REST request applies: all of it, part of it (the
 * rows are filtered again), or none.
 */
public enum FilterMode {
  /**
   * With Partial, the returned rows must be filtered again locally.
   */
  Full, Partial, None
}
