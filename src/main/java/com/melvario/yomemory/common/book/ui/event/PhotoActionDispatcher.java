/*
 * Routes photo events for a page held through a WeakReference. onOpen and onSelect start the book
 * activity, the first for the event's model and the second for its label. Both return early when
 * the page or its host activity is gone. onShow displays the model's description as a toast.
 */
package com.melvario.yomemory.common.book.ui.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoActionEvent;

import java.lang.ref.WeakReference;

import org.melvario.ui.UiUtil;

public class PhotoActionDispatcher<OWNER extends BookDependentPage> {

    private final WeakReference<OWNER> pageRef;

    public PhotoActionDispatcher(@NonNull OWNER page) {
        this.pageRef = new WeakReference<>(page);
    }

    @Nullable
    public OWNER getPage() {
        return this.pageRef.get();
    }

    public void onOpen(@NonNull PhotoActionEvent.Plain plain) {
        final OWNER page = this.getPage();
        if (page == null) {
            return;
        }
        final FragmentActivity activity = page.getHostActivity();
        if (activity == null) {
            return;
        }
        BookNavigator.startBookActivity(page, activity, page.getBook(), plain.getModel(), false, 0);
    }

    public void onSelect(@NonNull PhotoActionEvent.Labelled labelled) {
        final OWNER page = this.getPage();
        if (page == null) {
            return;
        }
        final FragmentActivity activity = page.getHostActivity();
        if (activity == null) {
            return;
        }
        // Unlike onOpen, this opens the event's label rather than its model.
        BookNavigator.startBookActivity(page, activity, page.getBook(), labelled.getLabel(), false,
                0);
    }

    public void onShow(@NonNull PhotoActionEvent.Basic basic) {
        // The page is not consulted here, so the toast is shown even after the page has been
        // collected.
        UiUtil.showToast(basic.getModel().getDescription());
    }
}
