/*
 * Keeps a model's list of search history groups; replacing it sets the HISTORY_CHANGED bit and
 * refills the same list object that getHistory returns directly.
 */
package com.melvario.yomemory.common.search;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.melvario.util.CollectionUtils;

public class SearchHistory
    extends ClientSearchModel {

  static final int HISTORY_CHANGED = 1 << 1;
  private List<SearchHistoryGroup> history = new ArrayList<>();

  public SearchHistory(final @Nullable Uri dispatchKey) {
    super(dispatchKey);
  }

  public List<SearchHistoryGroup> getHistory() {
    return history;
  }

  public void replaceHistory(@NonNull final List<SearchHistoryGroup> history) {
    markChanged(HISTORY_CHANGED);
    // The list is cleared and refilled in place, so a reference taken earlier from getHistory sees
    // the new entries.
    this.history.clear();
    CollectionUtils.addCollectionItems(this.history, history);
  }
}
