/*
 * Base for map layers. It holds a reentrant read-write lock shared with subclasses, a dirty flag
 * and modification time that touch sets and markClean clears, and an unlocked z-index for draw
 * order.
 */
package com.melvario.yomemory.common.map.layer;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.mvc.Named;

public abstract class LayerBase implements Named {

  protected final ReadWriteLock lock         = new ReentrantReadWriteLock();
  private         long          lastModified = 0L;
  private         boolean       dirty        = true;
  private int zIndex;

  /**
   * The lock is reentrant, so EntityLayer may call this while already holding the write lock.
   */
  protected final void touch() {
    lock.writeLock().lock();
    try {
      lastModified = System.currentTimeMillis();
      dirty = true;
    } finally {
      lock.writeLock().unlock();
    }
  }

  public int getZIndex() {
    return zIndex;
  }

  public void setZIndex(int zIndex) {
    this.zIndex = zIndex;
  }

  public void markClean() {
    lock.writeLock().lock();
    try {
      dirty = false;
    } finally {
      lock.writeLock().unlock();
    }
  }

}
