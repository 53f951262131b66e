/*
 * Holds the load status, a bitmask of change flags and a registry of request codes that a page
 * hands out for activity results. `LoadState` status starts at `INVALID` and is read and written
 * under the object's monitor, while the change flags are plain fields. `RequestRegistry` maps each
 * request name to one `Request`, guarded by a read/write lock, and `takeRequest` turns a returned
 * code back into its `Request` by removing it.
 */
package org.melvario.mvc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.g.time.TimeUtil;
import org.melvario.util.ObjectUtils;

/**
 * Base Model <br>
 * 保存模型的加载状态、变更标记以及页面发起的请求码。
 */
public abstract class AbstractModel implements Model {

  private static final long serialVersionUID = 1;

  /**
   * Per-model registry; `FragmentController` reaches it through `getUiRequest()` for all its
   * request codes.
   */
  @NonNull private final RequestRegistry uiRequest = new RequestRegistry();
  /**
   * `FragmentController.isModelInvalid` treats `INVALID` as a page that cannot be shown.
   */
  private LoadState status = LoadState.INVALID;
  private boolean firstShow = true;
  /**
   * Bitmask of change kinds; `isLoadable` is true while any bit is set.
   */
  private int changed = 0;
  private long changeTime = 0;

  AbstractModel() {
  }

  /**
   * 复制另一个模型的状态和变更标记。
   */
  AbstractModel(AbstractModel clone) {
    if (clone == null) {
      throw new IllegalArgumentException("clone object is not allow null");
    }
    // `uiRequest`, `firstShow` and `changeTime` keep their fresh defaults rather than the source's
    // values.
    this.status = clone.status;
    this.changed = clone.changed;
  }

  @NonNull public synchronized final LoadState getStatus() {
    return status;
  }

  public synchronized void setStatus(@NonNull LoadState status) {
    this.status = status;
  }

  public boolean isFirstShow() {
    return firstShow;
  }

  public void markShown() {
    // Only the first call clears the flags; later calls leave them untouched.
    if (firstShow) {
      changed = 0;
    }
    firstShow = false;
  }

  @Override public boolean isLoadable() {
    return changed != 0;
  }

  public void markChanged(int what) {
    // Flags accumulate: marking 1 and then 4 leaves `changed` at 5.
    changed |= what;
    changeTime = TimeUtil.now();
  }

  public boolean isChanged(int what) {
    return (changed & what) != 0;
  }

  public void clearChanges() {
    changed = 0;
  }

  public void clearChangeFlags(int what) {
    if ((changed & what) == 0) {
      return;
    }
    // Clears only the given bits: `changed` 5 with `what` 4 leaves 1.
    changed = changed & ~what;
  }

  @NonNull RequestRegistry getUiRequest() {
    return uiRequest;
  }

  // ---------------------------------------------

  static class RequestRegistry implements Serializable {

    public static final int NOT_EXIST = 0;
    /**
     * Window in milliseconds in which a repeat request with the same name and data gets the same
     * code back.
     */
    public static long DUPLICATE_CYCLE = 1000L;
    /**
     * Seed is 32767 >> 7 = 255, so the first code handed out is 256.
     */
    private static volatile AtomicInteger codeSeed = new AtomicInteger(
        Short.MAX_VALUE >> 7);
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * One entry per name; a newer request replaces the older one under the same name.
     */
    private Map<String, Request> requests = new HashMap<>();

    private RequestRegistry() {

    }

    private static int nextCode() {
      // Keeps only the low 16 bits, so a counter value of 65537 yields code 1.
      return codeSeed.addAndGet(1) & 0x0000ffff;
    }

    /**
     * Linear scan over all entries; returns the name of the first request carrying `code`, or
     * null.
     */
    String findName(int code) {
      lock.readLock().lock();
      try {
        for (Request request : requests.values()) {
          if (request.code == code) {
            return request.name;
          }
        }
        return null;
      } finally {
        lock.readLock().unlock();
      }
    }

    /**
     * 同名请求在DUPLICATE_CYCLE内且数据相同时复用原请求码。
     */
    int getOrCreateCode(@NonNull String name, Serializable data) {
      lock.writeLock().lock();
      try {
        // Reuse requires the same name, an age under `DUPLICATE_CYCLE` and loosely equal data;
        // otherwise a new code replaces the entry, and the old code can no longer be found.
        Request request = requests.get(name);
        if (request != null && System.currentTimeMillis() - request.time < DUPLICATE_CYCLE
            && ObjectUtils.equalsLoosely(request.data, data)) {
          return request.code;
        }
        request = new Request(name, nextCode(), data);
        requests.put(name, request);
        return request.code;
      } finally {
        lock.writeLock().unlock();
      }
    }

    @Nullable Request removeRequest(@NonNull String name) {
      lock.writeLock().lock();
      try {
        return requests.remove(name);
      } finally {
        lock.writeLock().unlock();
      }
    }

    /**
     * Holds the write lock across lookup and removal so no other call can slip in between; the
     * nested read and write lock calls succeed because the lock is reentrant for its writer.
     */
    @Nullable synchronized Request takeRequest(int code) {
      lock.writeLock().lock();
      try {
        String name = findName(code);
        if (name == null) {
          return null;
        }
        return removeRequest(name);
      } finally {
        lock.writeLock().unlock();
      }
    }
  }

  public static class Request implements Serializable {

    public final String name;
    public final int code;
    public final Serializable data;
    /**
     * Creation time in milliseconds, compared against `DUPLICATE_CYCLE` in `getOrCreateCode`.
     */
    private final long time;

    private Request(String name, int code, Serializable data) {
      super();
      this.name = name;
      this.code = code;
      this.data = data;
      time = System.currentTimeMillis();
    }
  }
}
