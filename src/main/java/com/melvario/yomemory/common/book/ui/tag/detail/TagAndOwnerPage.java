/*
 * Read-only page showing a tag together with the object that owns it. It uses a non-editable
 * OwnerDetail and a TagAndOwnerAdapter as its view.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.tag.TagCache;

import org.melvario.mvc.Model.LoadState;
import org.melvario.mvc.StatefulModel;

public class TagAndOwnerPage extends TagObjectPage {

  @Override
  @NonNull
  public StatefulModel createModel(Uri data) {
    return buildDataUri(data);
  }

  @Override
  public TagAndOwnerAdapter createMvcView() {
    return createPresenter();
  }

  @NonNull
  @Override
  public String getPageName() {
    return "TagAndOwner";
  }

  public TagAndOwnerAdapter createPresenter() {
    return new TagAndOwnerAdapter(this);
  }

  @NonNull
  public OwnerDetail buildDataUri(Uri data) {
    return OwnerDetail.create(false, data, TagCache.forController(this));
  }

  @Override
  protected LoadState checkStatus(@NonNull BookAccessor book) {
    final OwnerDetail model = (OwnerDetail) getModel();
    final TagDetailLoader loader = new TagDetailLoader();
    // Tags are applied a second time after loadData has already done so. Any status other than
    // LOAD_FAILED_LOCAL is then reported as NORMAL.
    loader.applyTags(model);
    return (LoadState.LOAD_FAILED_LOCAL != model.getStatus() ? LoadState.NORMAL
        : LoadState.LOAD_FAILED_LOCAL);
  }

}
