/*
 * Page listing the photos linked to an object. It builds a non-editable OwnerDetail, exposes the
 * model's object to tag presenters, and derives its status from the photo count after loadData.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagPresenter;

import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.mvc.Model.LoadState;
import org.melvario.mvc.StatefulModel;

public class TagPhotoOwnerPage extends TagObjectPage implements TagPresenter {

  @Override
  @NonNull
  public StatefulModel createModel(Uri data) {
    return buildDataUri(data);
  }

  @Override
  public TagPhotoOwnerListPresenter createMvcView() {
    return createOwnerPresenter();
  }

  @NonNull
  @Override
  public String getPageName() {
    return "TagPhotoOwner";
  }

  public TagPhotoOwnerListPresenter createOwnerPresenter() {
    return new TagPhotoOwnerListPresenter(this);
  }

  @NonNull
  public OwnerDetail buildDataUri(Uri data) {
    return OwnerDetail.create(false, data, TagCache.forController(this));
  }

  @Override
  protected LoadState checkStatus(@NonNull BookAccessor book) {
    final OwnerDetail model = (OwnerDetail) getModel();
    final TagDetailLoader loader = new TagDetailLoader();
    // Photos are loaded here, during the status check, after loadData has finished its own steps.
    final int count = loader.loadPhotos(model);
    // A load failure on the model takes precedence over the count: with a failed status and zero
    // photos, the result is LOAD_FAILED_LOCAL, not EMPTY.
    if (LoadState.LOAD_FAILED_LOCAL == model.getStatus()) {
      return LoadState.LOAD_FAILED_LOCAL;
    } else if (count <= 0) {
      return LoadState.EMPTY;
    }

    return LoadState.NORMAL;
  }

  @NonNull
  @Override
  public MutableObjectHolder<?> getObject() {
    // Valid only once loadData has set the object on the model.
    return ((OwnerDetail) getModel()).getObject();
  }
}
