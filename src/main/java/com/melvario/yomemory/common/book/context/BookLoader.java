package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;

import java.io.IOException;

/**
 * @param <T> type
 */
public interface BookLoader<T> {

  /**
   * load book config
   *
   * @param book book file
   * @return config
   * @throws IOException if i/o read/write error occurred
   */
  @Nullable
  T load(final EncryptedBook book) throws IOException;

  /**
   * load book config
   *
   * @param key book key
   * @param accessor the book context
   * @return config
   * @throws IOException if i/o read/write error occurred
   */
  @Nullable
  T loadByKey(@NonNull String key, @NonNull BookContext accessor) throws IOException;

  /**
   * save the book config
   *
   * @param book the book file
   * @param data the data to save
   */
  void save(@NonNull EncryptedBook book, @NonNull T data);
}
