/*
 * Callbacks from search history rows: open the input, the details or one book's results, and read
 * or set a keyword's favorite flag.
 */
package com.melvario.yomemory.common.search;

import android.support.annotation.NonNull;

public interface SearchHistoryListener {

    void onToInputClick(String keyword);

    void onDetailClick(@NonNull String keyword);

    void onBookClick(@NonNull String keyword, long bookSequence);

    boolean isFavorite(@NonNull String keyword);

    boolean setFavorite(@NonNull String keyword, boolean isFavorite);
}
