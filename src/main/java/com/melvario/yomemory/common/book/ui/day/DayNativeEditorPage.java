/*
 * Provides an abstract editor page for the elements of a day page, whose bus handling lives in a
 * nested subscriber registered on the default EventBus from onCreate until onDestroy. Photo and
 * image clicks are passed to two dispatchers. Remove clicks hand their dispatcher confirm messages
 * and a request code built from a request name. When that request returns RESULT_OK,
 * onRequestResult saves through the same dispatcher, marks the model changed, clears the cached
 * item and notifies a change. Document-change events reload the data asynchronously, but only when
 * the event's action equals the model's page.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.event.BookActionDispatcher;
import com.melvario.yomemory.common.book.ui.event.PendingAction;
import com.melvario.yomemory.common.book.ui.event.TagActionDispatcher;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoActionEvent;
import com.melvario.yomemory.common.book.ui.tag.TagPresenter;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangram;

import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.AbstractModel;

/**
 * day page element editor page
 */
public abstract class DayNativeEditorPage<P extends BookPage, C extends BookAccessor, M extends BaseDayPage.EditableDayPage<P>, V extends FragmentView<M>>
        extends DayRelatedPage<P, C, M, V>
        implements TagPresenter<M, V>, Marker2 {

    /**
     * Built during field initialization, so its two dispatchers get this page at construction, but
     * bus events only reach it between onCreate and onDestroy.
     */
    private final EditorSubscriber subscriber = new EditorSubscriber(this);

    public DayNativeEditorPage() {
        setAnimationEnabled(false);
    }

    @NonNull
    @Override
    public MutableObject.MutableObjectHolder getObject() {
        return getModel().getPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; any event posted before this call or after that
        // one is not delivered to the subscriber.
        EventBus.getDefault().register(subscriber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(subscriber);
    }

    @Override
    public void onRequestResult(@NonNull AbstractModel.Request request, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled confirmation, leaves the model and
        // the cached items untouched.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        // The request name is compared with the same strings the remove-click handlers pass to
        // getRequestCode, so the two places must change together.
        String action = request.name;
        if ("DayNativeEditor.REMOVE_PHOTO_REQ".equals(action)) {
            releaseView();
        } else if ("DayNativeEditor.REMOVE_IMAGE_REQ".equals(action)) {
            scheduleEvent();
        }
    }

    private void releaseView() {
        M model = getModel();
        // Everything below runs only when the photo dispatcher's save returns true; on false the
        // model is not marked and no "removePhoto" change is sent.
        if (subscriber.photoHandler.save(model.getPage(), model.getDocument())) {
            model.markChanged(80);
            subscriber.photo = null;
            notifyChange("removePhoto");
        }
    }

    private void scheduleEvent() {
        M model = getModel();
        // Same flow as releaseView, but for the image dispatcher; a false return from save leaves
        // the image cached and sends no "removeImage" change.
        if (subscriber.imageHandler.save(model.getPage(), model.getDocument())) {
            model.markChanged(73);
            subscriber.image = null;
            notifyChange("removeImage");
        }
    }

    /**
     * Bridges bus events to the page, keeping the page behind a WeakReference; handlers that need
     * the page fetch it and return early when the reference has been cleared.
     */
    private static class EditorSubscriber {
        private final WeakReference<DayNativeEditorPage> pageRef;

        /**
         * Cleared by the enclosing page after a save that succeeds.
         */
        PhotoBookItem photo = null;
        FileBookItem image = null;

        private final TagActionDispatcher<DayNativeEditorPage> photoHandler;
        private final BookActionDispatcher<DayNativeEditorPage> imageHandler;

        EditorSubscriber(@NonNull DayNativeEditorPage page) {
            pageRef = new WeakReference<>(page);

            photoHandler = new TagActionDispatcher<>(page);
            imageHandler = new BookActionDispatcher<>(page);
        }

        @Nullable
        public DayNativeEditorPage getPage() {
            return pageRef.get();
        }

        /**
         * Runs off the main thread, so it only compares the event's action with the model's page
         * by equals and then asks for an asynchronous reload; any other page's change is ignored.
         */
        @Subscriber(mode = ThreadMode.ASYNC)
        private void onDocumentChanged(@NonNull PendingAction event) {
            DayNativeEditorPage p = getPage();
            if (p == null) {
                return;
            }
            BaseDayPage m = (BaseDayPage) p.getModel();
            if (!event.getAction().equals(m.getPage())) {
                return;
            }
            p.loadDataAsync("onDocumentChanged()");
        }

        @Subscriber(mode = ThreadMode.MAIN)
        private void onPhotoClick(@NonNull PhotoActionEvent.Plain event) {
            photoHandler.onOpen(event);
        }

        @SuppressWarnings("unchecked")
        @Subscriber(mode = ThreadMode.MAIN)
        private void onPhotoTagClick(@NonNull PhotoActionEvent.Labelled event) {
            photoHandler.onTag(event);
        }

        @Subscriber(mode = ThreadMode.MAIN)
        private void onPhotoDescClick(@NonNull PhotoActionEvent.Basic event) {
            photoHandler.onShow(event);
        }

        /**
         * Hands the dispatcher confirm title and description messages plus a request code named
         * "DayNativeEditor.REMOVE_PHOTO_REQ"; the outcome returns through onRequestResult, which
         * matches the same name.
         */
        @Subscriber(mode = ThreadMode.MAIN)
        private void onPhotoRemoveClick(@NonNull PhotoActionEvent.Simple event) {
            DayNativeEditorPage p = getPage();
            if (p == null) {
                return;
            }
            photoHandler.onRefresh(event,
                    Message2.ofResId(R.string.day_photo_remove_confirm_title),
                    Message2.ofResId(R.string.day_photo_remove_confirm_desc),
                    p.getRequestCode("DayNativeEditor.REMOVE_PHOTO_REQ")
            );
        }

        @Subscriber(mode = ThreadMode.MAIN)
        private void onImageClick(@NonNull ImageTangram.ClickTangram event) {
            imageHandler.onOpen(event);
        }

        /**
         * Image counterpart of onPhotoRemoveClick; its request name
         * "DayNativeEditor.REMOVE_IMAGE_REQ" routes the result to scheduleEvent.
         */
        @Subscriber(mode = ThreadMode.MAIN)
        private void onImageRemoveClick(@NonNull ImageTangram.RemoveTangram event) {
            DayNativeEditorPage p = getPage();
            if (p == null) {
                return;
            }
            imageHandler.onRefresh(event,
                    Message2.ofResId(R.string.day_image_remove_confirm_title),
                    Message2.ofResId(R.string.day_image_remove_confirm_desc),
                    p.getRequestCode("DayNativeEditor.REMOVE_IMAGE_REQ")
            );
        }
    }

}
