/*
 * Opens the clicked model in the book activity for a page held only through a WeakReference. It
 * does nothing if the page has been collected or has no host activity.
 */
package com.melvario.yomemory.common.book.ui.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.storage.BookNavigator;
import com.melvario.yomemory.common.book.ui.tangram.ImageTangram;

import java.lang.ref.WeakReference;

public class SimpleActionDispatcher<OWNER extends BookDependentPage> {

    private final WeakReference<OWNER> pageRef;

    public SimpleActionDispatcher(@NonNull OWNER page) {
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
        // Same call as BookActionDispatcher.onOpen, but with false as the fourth argument.
        BookNavigator.startBookActivity(page, activity, page.getBook(), clickEvent.getModel(), false, 0);
    }
}
