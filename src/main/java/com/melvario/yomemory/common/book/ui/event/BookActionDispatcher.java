/*
 * Handles book item actions for a page that it holds only through a WeakReference, so the
 * dispatcher never keeps the page alive. onOpen starts the book activity for the clicked model.
 * Removal is a two-step flow: onRefresh remembers the item and shows a yes/no dialog, and save
 * later removes that remembered item from the document. If the page has been collected, every
 * page-dependent method returns early.
 */
package com.melvario.yomemory.common.book.ui.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.exception.BookException;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangram;

import java.lang.ref.WeakReference;

import org.melvario.model.Message2;
import org.melvario.model.MutableObject;
import org.melvario.ui.UiUtil;

public class BookActionDispatcher<OWNER extends BookDependentPage> {

    private final WeakReference<OWNER> pageRef;
    /**
     * Item chosen in onRefresh and waiting for confirmation; it is null before the first onRefresh
     * and is reset after a successful save.
     */
    private FileBookItem          dialog = null;

    public BookActionDispatcher(@NonNull OWNER page) {
        this.pageRef = new WeakReference<>(page);
    }

    @Nullable
    public OWNER getPage() {
        return this.pageRef.get();
    }

    public void onOpen(@NonNull ImageTangram.ClickTangram clickEvent) {
        final OWNER page = this.getPage();
        if (page == null) {
            return;
        }
        final FragmentActivity activity = page.getHostActivity();
        if (activity == null) {
            return;
        }
        // Identical to SimpleActionDispatcher.onOpen except that true is passed as the fourth
        // argument.
        BookNavigator.startBookActivity(page, activity, page.getBook(), clickEvent.getModel(), true, 0);
    }

    public void onRefresh(@NonNull ImageTangram.RemoveTangram refreshEvent, @NonNull Message2 title,
            @NonNull Message2 confirm, int requestCode) {
        final OWNER page = this.getPage();
        if (page == null) {
            return;
        }
        // The item is stored before the dialog is shown, so a later save call acts on this item; a
        // second onRefresh replaces it.
        this.dialog = refreshEvent.getModel();
        UiUtil.showYesNoDialog(page, title, confirm, requestCode);
    }

    public boolean save(@NonNull MutableObject.MutableObjectHolder key,
            @NonNull DocumentBook document) {
        final OWNER page = this.getPage();
        // When the page is gone, save returns false and the remembered item is kept.
        if (page == null) {
            return false;
        }
        boolean success = false;
        // A BookException is swallowed and reported as false, so the caller can't tell an
        // exception from a plain failed removal.
        try {
            success = BookDocumentUtil.removeFromDocument(page.getBook(), key, document, this.dialog);
        } catch (BookException e) {
            // ignore
        }
        // The item is cleared only on success, so after a failure the same item is used again by
        // the next save.
        if (success) {
            this.dialog = null;
        }
        return success;
    }
}
