/*
 * Editable page for an object's same-date items. It builds an editable OwnerDetail model, reloads
 * and counts the items when checking status, and opens a tag editor whose result is merged into
 * the model. showTagEditor starts the editor under the request name SameDateEditor.createTag.
 * onRequestResult sends that name to onTagResult, which resolves the returned reference in the
 * book config and appends the tag to the model's item list for the tag's entity. Listeners are
 * then notified with onTagCreated.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.YoClass;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model.LoadState;
import org.melvario.mvc.AbstractModel.Request;
import org.melvario.mvc.StatefulModel;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;

public class SameDateEditorPage extends TagObjectPage implements Marker2 {

  @Override
  @NonNull
  public StatefulModel createModel(Uri data) {
    return buildDataUri(data);
  }

  @Override
  public SameDateEditorAdapter createMvcView() {
    return createPresenter();
  }

  @NonNull
  @Override
  public String getPageName() {
    return "SameDateEditor";
  }

  public SameDateEditorAdapter createPresenter() {
    return new SameDateEditorAdapter(this);
  }

  @NonNull
  public OwnerDetail.EditableOwnerDetail buildDataUri(Uri data) {
    // Created with the editable flag set to true; if create returns any other type, the cast
    // throws ClassCastException.
    return (OwnerDetail.EditableOwnerDetail) OwnerDetail.create(true, data,
        TagCache.forController(this));
  }

  @Override
  protected LoadState checkStatus(@NonNull BookAccessor book) {
    final OwnerDetail model = (OwnerDetail) getModel();
    // The count returned here is ignored. Only the status the loader leaves on the model decides
    // the result, and any status other than LOAD_FAILED_LOCAL is replaced with NORMAL.
    new TagDetailLoader().loadAndCount(getBook(), model);
    if (LoadState.LOAD_FAILED_LOCAL == model.getStatus()) {
      return LoadState.LOAD_FAILED_LOCAL;
    } else {
      model.setStatus(LoadState.NORMAL);
      return LoadState.NORMAL;
    }
  }

  @Override
  protected void onRequestResult(@NonNull Request request, final int resultCode, Intent data) {
    // The name must match the one given to getRequestCode in showTagEditor; results for every
    // other request go to the parent.
    if ("SameDateEditor.createTag".equals(request.name)) {
      onTagResult(resultCode, data);
    } else {
      super.onRequestResult(request, resultCode, data);
    }
  }

  void showTagEditor(final YoClass clazz) {
    final OwnerDetail model = (OwnerDetail) getModel();
    // The object URL built from the encrypted book and the current object is passed to the editor
    // as its key.
    final String key = UrlUtil.buildObjectUrl(model.getEncryptedBook(), model.getObject());
    TagUtils.startEditActivity(this, model.getBookId(), key, clazz,
        getRequestCode("SameDateEditor.createTag"));
  }

  private void onTagResult(final int resultCode, Intent data) {
    // Cancelled or failed edits leave the model untouched.
    if (Activity.RESULT_OK != resultCode) {
      return;
    }
    // The editor returns the new tag as a reference string under the extra new_value.
    final String ref = data.getStringExtra("new_value");
    BookAccessor book;
    try {
      book = getBook();
    } catch (BookException e) {
      LogUtil.error(getPageName(), "open book context failed", e);
      return;
    }

    final MutableObjectHolder<?> holder = book.getBookConfig().findTyped(ref);
    // A reference that is not found, or that resolves to something other than a DynamicObject, is
    // dropped silently.
    if (holder == null || !DynamicObject.class.isInstance(holder)) {
      return;
    }

    final DynamicObject tag = (DynamicObject) holder;
    final OwnerDetail model = (OwnerDetail) getModel();
    // Rebuilds the list for the tag's entity with the existing items first and the new tag last,
    // then stores it back under the same entity key. For example, two existing tags plus the new
    // one give a list of three.
    final List<DynamicObject> list = new ArrayList<>();
    CollectionUtils.addCollectionItems(list, model.getItems(tag.getObject().getEntity()));
    list.add(tag);
    model.putItems(tag.getObject().getEntity(), list);

    notifyChange("onTagCreated");

  }

}
