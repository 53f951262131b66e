/*
 * Loads a day page and its extras into a BaseDayPage model from a BookAccessor. loadPage must
 * succeed first: it finds the page by the model's id, finds and verifies its document, and stores
 * both in the model. loadPageExtras then reads them back to load page types, styles, photo tag
 * data, route and track, in that order. A missing page or a failed verification throws, while a
 * missing document returns null and leaves the model unchanged.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.exception.BookErrorException;
import com.melvario.yomemory.common.book.exception.TypedBookException;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.TrackData;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.storage.BookPageHelper;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.mvc.Model;
import org.melvario.util.LogUtil;
import org.melvario.g.time.TimeSpan;

/**
 * Loader for page related data.
 *
 * @param <P> page class.
 * @param <C> book accessor class.
 */
public class DayPageLoader<P extends BookPage, C extends BookAccessor> {

    private static final String LOG_TAG = "DayRelatedPageLoader";

    public DayPageLoader() {
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public P loadPage(@NonNull final C accessor,
                      @NonNull final BaseDayPage<P> model) {
        // check page
        final long bookId = model.getBookId();
        final long pageId = model.getPageId();
        // Looks the page up in the book configuration's page book by the model's page id; a miss
        // is logged and thrown as a TypedBookException, so null is not returned for this case.
        final BookPage page = accessor.getBookConfig().getPageBook().findById(pageId);
        if (page == null) {
            LogUtil.warn(LOG_TAG, "page not found, page=" + pageId, null);
            throw new TypedBookException(bookId, ObjectType.BOOK_PAGE, pageId);
        }

        // load doc
        DocumentBook doc = accessor.getPageStore().findPageFor((MutableObject.MutableObjectHolder) page);
        // The second lookup by page is tried only for encrypted books; if both lookups miss, null
        // is returned.
        if (doc == null) {
            if (accessor.isEncrypted()) {
                doc = accessor.getPageStore().findPageByPage(page);
            }
            if (doc == null) {
                LogUtil.warn(LOG_TAG, "page document not found, page=" + pageId, null);
                return null;
            }
        }
        // Before throwing, the model is set to LOAD_FAILED_LOCAL with the verify-failed texts and
        // the blocked icon, so the screen can show the error.
        if (!accessor.verifyObject(doc, null)) {
            model.setState(Model.LoadState.LOAD_FAILED_LOCAL,
                    Message2.ofResId(R.string.book_object_verify_failed_title),
                    Message2.ofResId(R.string.book_object_verify_failed_message),
                    DrawableDescriptor.fromResource(ThumbnailUtil.blockedAppIcon)
            );
            LogUtil.warn(LOG_TAG, "verify page failed, page=" + pageId, null);
            throw new BookErrorException(
                    bookId, "verify page failed, page=" + pageId);
        }
        ((BaseDayPage) model).setPage(page);
        model.setDocument(doc);
        return (P) page;
    }

    public void loadPageExtras(@NonNull C accessor, @NonNull BaseDayPage<P> model) {
        // Reads the page and document stored by loadPage.
        new BookPageHelper().loadPageTypes(accessor.getBookConfig(), model.getPage());
        BookDocumentUtil.loadStyles(accessor, model.getDocument());
        loadTagValues(accessor, model);
        loadRoute(accessor, model);
        loadTrack(accessor, model);
    }

    private void loadTagValues(@NonNull C accessor, @NonNull BaseDayPage<P> model) {

        final DocumentBook doc = model.getDocument();
        // Photos are collected first and then passed one by one to setTagValue, so each one raises
        // PHOTO_CHANGED_FLAG; an empty result raises nothing.
        final Map<PhotoBookItem, TaggedData<PhotoBookItem>> photoData = new HashMap<>();
        BookDocumentUtil.loadPhotos(accessor, doc, photoData);
        for (Map.Entry<PhotoBookItem, TaggedData<PhotoBookItem>> entry : photoData.entrySet()) {
            model.setTagValue(entry.getKey(), entry.getValue());
        }
    }

    public void loadRoute(@NonNull C accessor,
                          @NonNull BaseDayPage<P> model) {
        final BookPage page = model.getPage();
        // Only v3 book pages have route content; for other pages, and when no route track is
        // found, the route is left as it was.
        if (!com.melvario.yomemory.v3.book.BookPage.class.isInstance(page)) return;
        @SuppressWarnings("unchecked") final com.melvario.yomemory.v3.book.BookPage v3pk = (com.melvario.yomemory.v3.book.BookPage) page;
        final TrackData trackData =
                BookHelper.findRouteTrack(accessor.getBookConfig(), v3pk.getContent());
        if (trackData == null) return;
        model.getRoute().setData(trackData);
    }

    public void loadTrack(@NonNull C accessor,
                          @NonNull BaseDayPage<P> model) {
        // The day's time bounds select the track: for example, bounds from start S to end E build
        // a track between S and E with the arguments true and 0f.
        final TimeSpan dayRange = accessor.getPageStore().getPageBounds(model.getPage());
        if (dayRange == null) return;
        final TrackData trackData = accessor.getBookConfig()
                .getTable(TrackDataTableManager.class)
                .buildTrack(true, 0f, dayRange.getStart(), dayRange.getEnd());
        // A null track is stored as TrackData(0L, 0L) by the page's DayTrackPlug, which also
        // raises TRACK_CHANGED_FLAG.
        model.getTrackOptions().setData(trackData);
    }

}
