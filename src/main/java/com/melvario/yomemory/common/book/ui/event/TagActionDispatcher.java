/*
 * Handles photo and tag actions for a page held through a WeakReference. onOpen starts the book
 * activity, while onTag posts a TagOpen event on the default EventBus instead of navigating
 * directly. onShow displays a toast. Deleting photos follows the same two-step order as
 * BookActionDispatcher: onRefresh remembers the photo and asks for confirmation, then save removes
 * it through BookDocumentUtil.removePhotos.
 */
package com.melvario.yomemory.common.book.ui.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.photo.event.PhotoActionEvent;
import com.melvario.yomemory.common.book.ui.tag.action.TagOpen;

import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.ui.UiUtil;

public class TagActionDispatcher<OWNER extends BookDependentPage> {

    private final WeakReference<OWNER> pageRef;
    /**
     * Photo remembered by onRefresh for the next save; it is null until then and is cleared after
     * a successful save.
     */
    private PhotoBookItem         pending = null;

    public TagActionDispatcher(@NonNull OWNER page) {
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
        BookNavigator.startBookActivity(page, activity, page.getBook(), plain.getModel(), true, 0);
    }

    public void onTag(@NonNull PhotoActionEvent.Labelled labelled) {
        final OWNER page = this.getPage();
        if (page == null) {
            return;
        }
        // onTag requires a live host activity even though the posted event does not use it, so no
        // event is posted while the page is detached.
        final FragmentActivity activity = page.getHostActivity();
        if (activity == null) {
            return;
        }
        // Subscribers on the default EventBus receive the model together with its label.
        final TagOpen tagOpen = new TagOpen(labelled.getModel(), labelled.getLabel());
        EventBus.getDefault().post(tagOpen);
    }

    public void onShow(@NonNull PhotoActionEvent.Basic basic) {
        UiUtil.showToast(basic.getModel().getDescription());
    }

    public void onRefresh(@NonNull PhotoActionEvent.Simple simple, @NonNull Message2 title,
            @NonNull Message2 confirm, int requestCode) {
        final OWNER page = this.getPage();
        if (page == null) {
            return;
        }
        // A later onRefresh overwrites this photo before any save, so only the most recent
        // selection is removed.
        this.pending = simple.getModel();
        UiUtil.showYesNoDialog(page, title, confirm, requestCode);
    }

    public boolean save(@NonNull MutableObject.MutableObjectHolder key,
            @NonNull DocumentBook document) {
        final OWNER page = this.getPage();
        if (page == null) {
            return false;
        }
        boolean success = false;
        // A BookException counts as failure, and pending is kept so a retry removes the same
        // photo.
        try {
            success = BookDocumentUtil.removePhotos(page.getBook(), key, document, this.pending);
        } catch (BookException e) {
            // ignore
        }
        if (success) {
            this.pending = null;
        }
        return success;
    }
}
