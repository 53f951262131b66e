/*
 * Holds a book's class and addon definitions behind abstract accessors and supplies a loader base
 * that writes them into the book's tables. upgrade copies the new definitions onto the old
 * metadata and refreshes the context. It then runs initAddons inside a transaction and
 * initClassTable without one, each keyed by the sequence of the context's own meta, and each
 * refreshing the context when it finishes. Failures in either step surface as DatabaseException.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;

import org.melvario.db.DatabaseException;
import org.melvario.dynamic.AddonTableManager;
import org.melvario.dynamic.ClassTableManager;
import org.melvario.model.ClassDefine;
import org.melvario.addon.AddonDefine;
import org.melvario.mvc.Named;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * the metadata of book
 */
public abstract class BookMeta extends BookVersion implements Serializable {

  public BookMeta() {
    super();
    setFormatVersion(null);
  }

  protected abstract void setAddonInfos(@NonNull Collection<Summary> addonInfos);

  public abstract void setClasses(@NonNull List<ClassDefine> c);

  public abstract List<AddonDefine> getAddons();

  @NonNull
  public abstract List<ClassDefine> getClasses();

  public abstract Collection<Summary> getAddonInfos();

  public static abstract class AddonInitializer<T extends BookMeta>
      implements BookLoader<T>, Named {

    protected void initAddons(@NonNull final BookContext bookContext,
        @NonNull final T book) {
      // The id is taken from the context's meta, not from the book argument.
      final long bookId = bookContext.getMeta().getSequence();
      final AddonTableManager addonManager = bookContext.getTable(AddonTableManager.class);
      // endTransaction in the finally block runs on every path, while markTransactionSuccessful is
      // reached only if every upgrade and the refresh succeed.
      bookContext.startTransaction();
      try {
        final List<AddonDefine> addons = book.getAddons();
        // A null or empty addon list skips straight to the refresh.
        if (!CollectionUtils.isEmpty(addons)) {
          for (final AddonDefine addon : addons) {
            addonManager.upgradeAddon(bookId, addon);
          }
        }
        bookContext.refresh(true);
        bookContext.markTransactionSuccessful();
      } catch (final Exception e) {
        LogUtil.error(this.getName(), "init addon failed", e);
        throw new DatabaseException("init addon failed", e);
      } finally {
        bookContext.endTransaction();
      }
    }

    protected void initClassTable(@NonNull final BookContext bookContext,
        @NonNull final T book) {
      final long bookId = bookContext.getMeta().getSequence();
      final ClassTableManager classManager = bookContext.getTable(ClassTableManager.class);
      // Unlike initAddons, this step opens no transaction of its own.
      try {
        for (final ClassDefine classDefine : book.getClasses()) {
          // A null result counts as failure and stops the loop at that class, with earlier classes
          // already upgraded.
          if (classManager.upgradeClass(bookId, classDefine) == null) {
            throw new DatabaseException("save class failed: " + classDefine.getName(), null);
          }
        }
        bookContext.refresh(true);
      } catch (final DatabaseException e) {
        throw e;
      } catch (final Exception e) {
        LogUtil.error(this.getName(), "init class table failed", e);
        throw new DatabaseException("init class table failed", e);
      }
    }

    public void upgrade(@NonNull final BookContext bookContext,
        @NonNull final T oldBook, @NonNull final T newBook) {
      // The old metadata takes the new class and addon definitions before any table is touched.
      oldBook.setClasses(newBook.getClasses());
      oldBook.setAddonInfos(newBook.getAddonInfos());
      bookContext.refresh(false);
      // Addons are upgraded before classes, and both are built from newBook.
      initAddons(bookContext, newBook);
      initClassTable(bookContext, newBook);
    }

  }

  /**
   * A named entry with flat and nested string attribute maps; the getters return the held maps
   * themselves, so callers fill them in place.
   */
  public static class Summary {

    private String name;

    private Map<String, String> attributes = new HashMap<>(5);

    private Map<String, Map<String, String>> nestedAttributes = new HashMap<>(5);

    public String getName() {
      return name;
    }

    public Map<String, String> getAttributes() {
      return attributes;
    }

    public Map<String, Map<String, String>> getNestedAttributes() {
      return nestedAttributes;
    }

  }


}
