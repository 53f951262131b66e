/*
 * Shared loading for the tag detail pages. loadData opens the book, resolves the object by class
 * code and id, and checks its page document if there is one. It then fills the route, track, item,
 * same-time and album data, with the choice gated by the id read from the store's owner. Finally
 * it applies tags, lets the subclass decide the final status through checkStatus, and notifies
 * listeners. Each failure path sets LOAD_FAILED_LOCAL and notifies with a distinct reason string
 * before returning early.
 */
package com.melvario.yomemory.common.book.ui.tag.detail;

import android.support.annotation.NonNull;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.util.ThumbnailUtil;


import org.melvario.geom.Bound3D;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model.LoadState;
import org.melvario.util.LogUtil;

public abstract class TagObjectPage<M extends TagDetailModel, V extends FragmentView<M>>
    extends BookDependentPage<M, V> {

  @Override
  protected void loadData() {
    // Every subclass model is expected to be an OwnerDetail; another model type throws
    // ClassCastException here.
    final OwnerDetail model = (OwnerDetail) getModel();

    BookAccessor book;
    BookContext bookContext;
    try {
      book = getBook();
      bookContext = book.getBookConfig();
    } catch (BookException e) {
      // A book that cannot be opened ends the load before any object lookup.
      model.setStatus(LoadState.LOAD_FAILED_LOCAL);
      notifyChange("loadData().openBook");
      return;
    }

    final DynamicObject object =
        bookContext.getCache().loadObjectById(model.getClazzCode(), model.getId());
    // A missing object is reported as a local load failure with its own notify reason.
    if (object == null) {
      model.setStatus(LoadState.LOAD_FAILED_LOCAL);
      notifyChange("loadData().getObjectById");
      return;
    }
    // Set before the lookups below, because later steps and the subclasses' checkStatus read the
    // object from the model.
    model.setObject(object);

    final DocumentBook document = book.getPageStore().findPageFor(object);
    if (document != null) {
      // Only objects that have a page document are verified. A failed check sets a full blocked
      // state with a title, message and icon instead of a bare status.
      if (!book.verifyObject(document, null)) {
        model.setState(LoadState.LOAD_FAILED_LOCAL,
            Message2.ofResId(R.string.book_object_verify_failed_title),
            Message2.ofResId(R.string.book_object_verify_failed_message),
            DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon));
        LogUtil.warn(getPageName(),
            "verify page failed, obj=" + object.getObject().getEntity().getCode() + "/" +
                object.getObject().getId(), null);
        notifyChange("loadData().verifyObject");
        return;
      }
      // The document is stored and its photos loaded only after verification succeeds.
      model.setDocument(document);
      BookDocumentUtil.loadPhotos(book, document, null);
    }

    // This value gates the work below. At 4 or above, the route track is loaded and the same-time
    // and album steps depend on rating config; at 3 or below, loadAndCount always runs and no
    // album query is made.
    final int storeVersion = book.getStore().getOwner().getId();
    if (storeVersion >= 4) {
      model.getRoute().setData(BookHelper.findRouteTrack(bookContext, object));
    }
    model.getTrackOptions().setData(BookHelper.findTrackByRange(book, object));

    final TagDetailLoader loader = new TagDetailLoader();
    loader.loadItems(model);
    // For example, a value of 3 runs loadAndCount unconditionally, while 5 runs it only when
    // hasSameTime is true for the object's type.
    if (storeVersion <= 3) {// old version
      loader.loadAndCount(book, model);
    } else {
      if (book.getRatingConfig().getHelper().hasSameTime(object.getObject().getType())) {
        loader.loadAndCount(book, model);
      }
      if (book.getRatingConfig().getHelper().isIncluded(object.getObject().getType())) {
        final Bound3D<Double> bound = model.getBound();
        // Albums are queried only when the model has a real bound, using its X and Y extents.
        if (Bound3D.NULL != bound) {
          loader.queryAlbumsInBounds(book, model.objectCache, bound.getXMin(), bound.getXMax(),
              bound.getYMin(), bound.getYMax());
        }
      }
    }

    // Tags are applied after all item sources are loaded, so that they cover every loaded item.
    loader.applyTags(model);

    // The subclass result overwrites the status; the early-return failure paths above never reach
    // this line.
    model.setStatus(checkStatus(book));

    notifyChange("loadData");
  }

  /**
   * Default used when a subclass does not override it: always NORMAL.
   */
  protected LoadState checkStatus(@NonNull BookAccessor book) {
    return LoadState.NORMAL;
  }
}
