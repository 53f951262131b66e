/*
 * Pairs a book page with its begin and end locations and gives it an object identity built from
 * the current author's sequence and the page's sequence and id, so the track can be handled as a
 * mutable object. Equality and hash code depend only on the page, so two tracks of one page with
 * different locations are equal and collapse to one entry in a hashed collection. The same
 * identity instance serves as owner, object and key.
 */
package com.melvario.yomemory.common.book.ui.book.map;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.database.AuthorSession;

import java.io.Serializable;

import org.melvario.location.ProviderLocation;
import org.melvario.model.Entity;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectImpl;
import org.melvario.model.ObjectKey;

@SuppressWarnings("unused")
public class PageTrack implements Serializable, MutableObject.MutableObjectHolder {

    @SuppressWarnings("NonSerializableFieldInSerializableClass")
    @NonNull
    private final BookPage page;
    @SuppressWarnings("NonSerializableFieldInSerializableClass")
    @NonNull
    private final ProviderLocation beginLoc;
    @SuppressWarnings("NonSerializableFieldInSerializableClass")
    @NonNull
    private final ProviderLocation endLoc;
    private final ObjectImpl idtImpl;

    public PageTrack(@NonNull BookPage page,
                     @NonNull ProviderLocation beginLoc, @NonNull ProviderLocation endLoc) {
        this.page = page;
        this.beginLoc = beginLoc;
        this.endLoc = endLoc;
        // The author is read from the session once, at construction, so the identity keeps
        // whichever author was current then.
        this.idtImpl = new ObjectImpl<>(com.melvario.yomemory.common.addon.ObjectType.TRACK,
                AuthorSession.getInstance().getAuthor().getSequence(), page.getSequence(),
                page.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        // Comparing classes exactly keeps instances of any subclass unequal to instances of this
        // class.
        if (null == o || getClass() != o.getClass()) { return false; }

        final PageTrack that = (PageTrack) o;

        // Begin and end locations play no part in equality.
        return getPage().equals(that.getPage());

    }

    @Override
    public int hashCode() {
        return getPage().hashCode();
    }

    @NonNull
    public BookPage getPage() {
        return page;
    }

    @NonNull
    public ProviderLocation getBeginLoc() {
        return beginLoc;
    }

    @NonNull
    public ProviderLocation getEndLoc() {
        return endLoc;
    }

    @Override
    public Entity getOwner() {
        return idtImpl;
    }

    @NonNull
    @SuppressWarnings("ConstantConditions")
    @Override
    public MutableObject getObject() {
        return idtImpl;
    }

    @Override
    public ObjectKey getKey() {
        return idtImpl;
    }
}
