/*
 * Hands out one shared object per key. lock stores and returns the first key seen, and later equal
 * keys get that stored object until unlock drops it.
 */
package stec.iws;

import java.util.Hashtable;

public final class LockTable {
  private Hashtable locks;

  public LockTable() {
    this.locks = new Hashtable();
  }

  public final synchronized Object lock(Object key) {
    Object lock = this.locks.get(key);
    if (lock == null) {
      this.locks.put(key, key);
      return key;
    }
    return lock;
  }

  public final synchronized void unlock(Object key) {
    this.locks.remove(key);
  }
}
