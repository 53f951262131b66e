/*
 * Provides an abstract read-only page for the elements of a day page. It registers a nested
 * subscriber on the default EventBus from onCreate until onDestroy. That subscriber passes photo
 * open, tag and description clicks, and image clicks, on the main thread to a photo dispatcher and
 * a simple dispatcher. Unlike the editor page, it has no remove flow, result handling or
 * document-change reload.
 */
package com.melvario.yomemory.common.book.ui.day;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.ui.event.PhotoActionDispatcher;
import com.melvario.yomemory.common.book.ui.event.SimpleActionDispatcher;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoActionEvent;
import com.melvario.yomemory.common.book.ui.tag.TagPresenter;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangram;

import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;
import org.melvario.model.MutableObject;
import org.melvario.mvc.FragmentView;

/**
 * day page element viewer page
 */
public abstract class DayNativeViewerPage<P extends BookPage, C extends BookAccessor, M extends BaseDayPage<P>, V extends FragmentView<M>>
        extends DayRelatedPage<P, C, M, V>
        implements TagPresenter<M, V> {

    /**
     * Created with this page at field initialization; it receives events only while registered
     * between onCreate and onDestroy.
     */
    private final ViewerSubscriber subscriber = new ViewerSubscriber(this);

    @NonNull
    @Override
    public MutableObject.MutableObjectHolder getObject() {
        return getModel().getPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(subscriber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this unregister the default bus would keep delivering events to a subscriber
        // whose page has been destroyed.
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Each handler runs on the main thread and forwards its event unchanged to one of the two
     * dispatchers built from the page in the constructor.
     */
    private static class ViewerSubscriber {
        private final WeakReference<DayNativeViewerPage> pageRef;

        private final PhotoActionDispatcher<DayNativeViewerPage> photoHandler;
        private final SimpleActionDispatcher<DayNativeViewerPage> imageHandler;

        ViewerSubscriber(@NonNull DayNativeViewerPage page) {
            pageRef = new WeakReference<>(page);

            photoHandler = new PhotoActionDispatcher<>(page);
            imageHandler = new SimpleActionDispatcher<>(page);
        }

        @Subscriber(mode = ThreadMode.MAIN)
        private void onPhotoClick(@NonNull PhotoActionEvent.Plain event) {
            photoHandler.onOpen(event);
        }

        @SuppressWarnings("unchecked")
        @Subscriber(mode = ThreadMode.MAIN)
        private void onPhotoTagClick(@NonNull PhotoActionEvent.Labelled event) {
            // A photo tag click is routed to onSelect here, whereas the editor page routes the
            // same event type to onTag.
            photoHandler.onSelect(event);
        }

        @Subscriber(mode = ThreadMode.MAIN)
        public void onPhotoDescClick(@NonNull PhotoActionEvent.Basic event) {
            photoHandler.onShow(event);
        }

        @Subscriber(mode = ThreadMode.MAIN)
        public void onImageClick(@NonNull ImageTangram.ClickTangram event) {
            imageHandler.onOpen(event);
        }
    }

}
