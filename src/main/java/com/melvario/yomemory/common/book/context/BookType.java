/*
 * Describes one kind of book: an integer id fixed at construction, plus abstract accessors for the
 * storage factory, cache, page registry, router, saver, installer and renderer provider that each
 * subclass supplies. TypeHolder binds one book type to a TimingTracker created for the holder
 * itself.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.IntentRouter;
import com.melvario.yomemory.common.app.PageRegistry;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.document2.RendererProvider;

import org.melvario.mvc.Named;
import org.melvario.util.TimingTracker;

/**
 * the book type, kind of book
 */
public abstract class BookType {

  /**
   * Identifier for this kind of book, set once in the constructor and never changed.
   */
  private final int id;

  /**
   * create instance
   *
   * @param id book type id
   */
  protected BookType(final int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /**
   * create error for book
   *
   * @param book the book
   * @param msg  the error message
   * @return the exception
   */
  public abstract Exception createException(@NonNull EncryptedBook book,
      @Nullable String msg);

  @NonNull
  public abstract BookContextFactory getStorage();

  @NonNull
  public abstract BookDbCache getProvider();

  @NonNull
  public abstract PageRegistry getLayout();

  @NonNull
  public abstract IntentRouter getSettings();

  @NonNull
  public abstract BookSaver getTaskFactory();

  @NonNull
  public abstract BookInstaller getFormatDescriptor();

  @NonNull
  public abstract RendererProvider getPrinter();

  public static abstract class TypeHolder<M extends BookType> implements Named {
    /**
     * Built with this holder as its argument, so each holder gets its own tracker, created before
     * the constructor body runs.
     */
    private final TimingTracker observers = new TimingTracker(this);

    /**
     * book-type instance
     */
    @NonNull
    private final M owner;

    /**
     * The owner is stored as given, with no check beyond the annotation.
     */
    protected TypeHolder(@NonNull final M owner) {
      this.owner = owner;
    }

    @NonNull
    public M getOwner() {
      return owner;
    }

    @NonNull
    public TimingTracker getObservers() {
      return observers;
    }
  }
}
