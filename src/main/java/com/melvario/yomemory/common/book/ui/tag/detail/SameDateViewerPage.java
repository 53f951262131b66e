package com.melvario.yomemory.common.book.ui.tag.detail;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.tag.TagCache;

import org.melvario.mvc.Model.LoadState;
import org.melvario.mvc.StatefulModel;

/**
 * Read-only page for an object's same-date items. It builds a non-editable OwnerDetail and reports
 * EMPTY when the loader counts no items.
 */
public class SameDateViewerPage extends TagObjectPage {

  @Override
  @NonNull
  public StatefulModel createModel(Uri data) {
    return buildDataUri(data);
  }

  @Override
  public SameDateViewerAdapter createMvcView() {
    return createPresenter();
  }

  @NonNull
  @Override
  public String getPageName() {
    return "SameDateViewer";
  }

  public SameDateViewerAdapter createPresenter() {
    return new SameDateViewerAdapter(this);
  }

  @NonNull
  public OwnerDetail buildDataUri(Uri data) {
    return OwnerDetail.create(false, data, TagCache.forController(this));
  }

  @Override
  protected LoadState checkStatus(@NonNull BookAccessor book) {
    final OwnerDetail model = (OwnerDetail) getModel();
    final TagDetailLoader loader = new TagDetailLoader();
    // Only the count matters here: zero or a negative count gives EMPTY, and anything else gives
    // NORMAL.
    if (loader.loadAndCount(book, model) <= 0) {
      return LoadState.EMPTY;
    }
    return LoadState.NORMAL;
  }

}
