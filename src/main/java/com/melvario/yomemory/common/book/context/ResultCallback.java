package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.EncryptedBook;

import org.melvario.util.Progress;

/**
 * interface for book callback
 */
public interface ResultCallback {

  /**
   * report the progress for a book
   *
   * @param book the book file
   * @param progress the progress value
   */
  void report(@NonNull EncryptedBook book, @NonNull Progress<String> progress);
}
