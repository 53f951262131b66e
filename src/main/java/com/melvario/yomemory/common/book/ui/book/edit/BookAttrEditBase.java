/*
 * Applies one edited string attribute of the current book from an activity result, then lets a
 * subclass react, or rolls the attribute back if either step throws. Subclasses supply the read
 * and write of the attribute through getAttrValue and setAttrValue, and the follow-up through
 * onAttrChanged. onActivityResult drives all three in that order against the book of the page it
 * holds weakly.
 */
package com.melvario.yomemory.common.book.ui.book.edit;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.EncryptedBook;

import java.lang.ref.WeakReference;

import org.melvario.ui.ActivityResultCallback;
import org.melvario.ui.UiUtil;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;

/**
 * Callback that applies an edited book attribute returned by an activity
 * and reverts it when saving fails.
 */
public abstract class BookAttrEditBase implements ActivityResultCallback {

    /**
     * Held weakly so that a pending result callback does not keep the page alive; once the page
     * has been collected, the result is dropped.
     */
    @NonNull
    final WeakReference<BookDependentPage> pageRef;

    protected BookAttrEditBase(@NonNull BookDependentPage page) {
        this.pageRef = new WeakReference<>(page);
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public final ThreadMode2 getThreadMode() {
        // The final modifier fixes this to ASYNC, so no subclass can move result handling to
        // another thread mode.
        return ThreadMode2.ASYNC;
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(int resultCode, @Nullable Intent data) {
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        if (null == data) {
            return;
        }
        // The edited text travels in the new_value extra; an empty or missing value is ignored
        // rather than stored.
        final String value = data.getStringExtra("new_value");
        if (ObjectUtils.isEmpty(value)) {
            return;
        }
        BookDependentPage page = pageRef.get();
        if (null == page) {
            return;
        }
        final EncryptedBook book = ((BookOwner) page.getControllerModel())
                .getBook().getBook();
        final String oldValue = getAttrValue(book);
        // Equal old and new strings skip the write, so confirming a dialog without edits never
        // reaches onAttrChanged.
        if (ObjectUtils.equalsStrings(oldValue, value)) {
            return;
        }
        // save value to book
        try {
            setAttrValue(book, value);
            onAttrChanged(book, oldValue, value);
        } catch (Exception e) {
            // revert book
            try {
                // Restores the value read before the write. This also runs when setAttrValue
                // succeeded and only onAttrChanged threw. A failing restore is swallowed so the
                // user still gets the log entry and the toast.
                setAttrValue(book, oldValue);
            } catch (Exception e2) {
                // ignore
            }
            // notify user
            final String msg = page.getString(R.string.book_edit_info_failed);
            LogUtil.error(page.getPageName(), msg, e);
            UiUtil.showToast(R.string.book_edit_info_failed);
        }
    }

    abstract String getAttrValue(@NonNull EncryptedBook book);

    abstract void setAttrValue(@NonNull EncryptedBook book, @NonNull String value);

    /**
     * Call this method when book information is changed
     *
     * @param book     book object
     * @param oldValue old value
     * @param newValue new value
     */
    protected abstract void onAttrChanged(@NonNull EncryptedBook book,
                                          @NonNull String oldValue, @NonNull String newValue);
}
