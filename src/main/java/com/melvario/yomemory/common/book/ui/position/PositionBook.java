/*
 * Book-dependent page model that identifies the book item a position page targets. The identity is
 * held in a BookItemDescriptor, either built from ids or parsed from the page URI's "target"
 * parameter. Type, sequence and id are forwarded to that descriptor. The target object is kept
 * when a constructor receives it; the Uri constructor leaves it null until setTargetObject is
 * called.
 */
package com.melvario.yomemory.common.book.ui.position;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.ui.BookDependentPageModel;

import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.mvc.Model.LoadState;

public class PositionBook extends BookDependentPageModel implements BookItemDescriptor {
    @NonNull
    private final BookItemDescriptor descriptor;
    private MutableObjectHolder targetObject;

    protected PositionBook(@Nullable Uri uri) {
        super(uri);

        final BookItemDescriptor descriptor;
        // The target is parsed only while the base constructor still reports NEED_LOAD. Without
        // parsing, or when parsing returns null, the descriptor falls back to
        // BookItemDescriptor.NULL and the status becomes INVALID, so the getters never see a null
        // descriptor.
        if (LoadState.NEED_LOAD == getStatus() && uri != null) {
            descriptor = BookItemDescriptorFactory.parseDescriptorUrl(uri.getQueryParameter(PositionPage.TARGET_PARAM));
        } else {
            descriptor = null;
        }
        if (null != descriptor) {
            this.descriptor = descriptor;
            setStatus(LoadState.NEED_LOAD);
        } else {
            this.descriptor = BookItemDescriptor.NULL;
            setStatus(LoadState.INVALID);
        }
    }

    public PositionBook(boolean firstShow, @NonNull BookAccessor book, @NonNull MutableObjectHolder targetObject) {
        super(firstShow, book);
        // The sequence of the accessor's book is used as the book id for the descriptor.
        this.descriptor = BookItemDescriptorFactory.newDescriptorFromIds(book.getBook().getSequence(), targetObject);
        this.targetObject = targetObject;
    }

    public PositionBook(boolean firstShow, long bookId, @NonNull MutableObjectHolder targetObject) {
        super(firstShow, bookId);
        this.descriptor = BookItemDescriptorFactory.newDescriptorFromIds(bookId, targetObject);
        this.targetObject = targetObject;
    }

    @Override
    @NonNull
    public String getType() {
        return descriptor.getType();
    }

    @Override
    public long getSequence() {
        return descriptor.getSequence();
    }

    @Override
    public long getId() {
        return descriptor.getId();
    }

    @NonNull
    public BookItemDescriptor getDescriptor() {
        return descriptor;
    }

    public MutableObjectHolder getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(@NonNull MutableObjectHolder targetObject) {
        this.targetObject = targetObject;
    }


}
