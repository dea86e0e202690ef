/*
 * Tracks running interruptible operations in one set, which register adds to and unregister
 * removes from, both locking on this instance.
 */
package LorraRex;

import java.util.HashSet;

/**
 * Keeps the interruptible procedures that are running.
 */
public class InterruptCallback {
  /**
   * As a set, this holds an operation registered twice only once, so a single unregister call
   * removes it.
   */
  private final HashSet<InterruptibleOperation> running = new HashSet<InterruptibleOperation>();

  public synchronized void register(InterruptibleOperation operation) {
    running.add(operation);
  }

  public synchronized void unregister(InterruptibleOperation operation) {
    running.remove(operation);
  }

}
