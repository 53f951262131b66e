/*
 * A base class for items that belong to a book. It adds the owning book's id to IdentifiedObject
 * and reads the type, sequence and id back from the wrapped object returned by getObject(). The
 * nested BookItemKey is a serializable value key made of type, book id, gid and id, with matching
 * equals and hashCode.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.model.IdentifiedObject;
import org.melvario.model.ObjectKey;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;

import java.io.Serializable;

public abstract class BookItem extends IdentifiedObject<ObjectType> implements BookItemDescriptor {

    /**
     * The owning book's id; the copy constructor carries it over and getBookId returns it.
     */
    private long bookGid;

    public static class BookItemKey implements HasBookId, Serializable {

        @NonNull
        private final String type;

        private long bookGid;

        private final long gid;

        private final long id;

        public BookItemKey(@NonNull String type, long bookGid, long gid, long id) {
            this.type = type;
            this.bookGid = bookGid;
            this.gid = gid;
            this.id = id;
        }

        public BookItemKey(@NonNull Book book, @NonNull ObjectKey key) {
            // The book id comes from book.getSequence(), and gid is fixed to TypedItem.DEFAULT_ID.
            this(key.getType(), book.getSequence(), TypedItem.DEFAULT_ID, key.getId());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (null == o || getClass() != o.getClass()) return false;

            BookItemKey bookItemKey = (BookItemKey) o;

            // All four fields must match: type by equals, and the three longs by value.
            if (!type.equals(bookItemKey.type)) return false;
            //noinspection SimplifiableIfStatement
            if (bookGid != bookItemKey.bookGid) return false;
            if (gid != bookItemKey.gid) return false;
            return id == bookItemKey.id;

        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            // Each long is folded into an int by XORing its high and low halves.
            result = 31 * result + (int) (bookGid ^ bookGid >>> 32);
            // A default gid or a zero id adds no hash term. This stays consistent with equals,
            // because equal keys skip the same terms.
            if (TypedItem.DEFAULT_ID != gid) {
                result = 31 * result + (int) (gid ^ gid >>> 32);
            }
            if (TimedKey.ZERO_ID != id) {
                result = 31 * result + (int) (id ^ id >>> 32);
            }
            return result;
        }

        @NonNull
        public String getType() {
            return type;
        }

        @Override
        public long getBookId() {
            return bookGid;
        }
    }


    /**
     * Only the book id is kept here; type, sequence, gid and id go to IdentifiedObject.
     */
    protected BookItem(@NonNull ObjectType type, long sequence, long book, long gid, long id) {
        super(type, sequence, gid, id);
        this.bookGid = book;
    }

    protected BookItem(@NonNull BookItem other) {
        super(other);
        this.bookGid = other.bookGid;
    }

    @NonNull
    @Override
    public String getType() {
        // The type is read from the wrapped object returned by getObject(), not stored in this
        // class.
        return getObject().getType();
    }

    @Override
    public final long getBookId() {
        return bookGid;
    }

    @Override
    public long getSequence() {
        return getObject().getSequence();
    }

    @Override
    public long getId() {
        return getObject().getId();
    }
}
