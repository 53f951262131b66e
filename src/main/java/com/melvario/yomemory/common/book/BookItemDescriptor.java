package com.melvario.yomemory.common.book;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;

import org.melvario.model.MutableObject;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public interface BookItemDescriptor extends HasBookId, Serializable, ObjectDescriptor {

    /**
     * A shared placeholder with type "NULL", DEFAULT_ID for book and gid, and ZERO_ID for id.
     */
    BookItemDescriptor NULL = new BookItemDescriptorImpl(
            "NULL", TypedItem.DEFAULT_ID, TypedItem.DEFAULT_ID, TimedKey.ZERO_ID
    );

    class BookItemDescriptorFactory {

        public static BookItemDescriptor newDescriptorFromIds(
                long book, @NonNull MutableObject.MutableObjectHolder object) {
            return new BookItemDescriptorImpl(book, object);
        }

        public static BookItemDescriptor newDescriptorFromParts(
                @NonNull String type, long book, long gid, long id) {
            return new BookItemDescriptorImpl(type, book, gid, id);
        }

        @Nullable
        public static BookItemDescriptor parseDescriptorUrl(@Nullable String url) {
            // A null or empty URL returns null without logging.
            if (ObjectUtils.isEmpty(url)) return null;
            Uri uri = Uri.parse(url);

            String host = uri.getHost();
            String message = "invalid url: \"" + url + "\"";
            final String TAG = "BookItemDescriptor";
            // The host must be exactly "object"; the scheme is not checked.
            if (!"object".equals(host)) {
                LogUtil.warn(TAG, message, new IllegalArgumentException(message));
                return null;
            }

            String path = uri.getPath();
            if (ObjectUtils.isEmpty(path) || !path.startsWith("/")) {
                LogUtil.warn(TAG, message, new IllegalArgumentException(message));
                return null;
            }

            // The type is the path without its leading slash, so "/photo" gives "photo" while a
            // bare "/" gives an empty type and is rejected.
            String type = path.substring(1);
            if (ObjectUtils.isEmpty(type)) {
                LogUtil.warn(TAG, message, new IllegalArgumentException(message));
                return null;
            }

            String book = uri.getQueryParameter("book");
            String gid = uri.getQueryParameter("gid");
            String id = uri.getQueryParameter("id");

            long bookId, gidValue, idValue;
            try {
                // A missing or empty parameter falls back to its default id. A non-numeric value
                // such as "book=abc" throws NumberFormatException, which is caught below and makes
                // the method return null.
                bookId = ObjectUtils.isEmpty(book) ? TypedItem.DEFAULT_ID : Long.parseLong(book);
                gidValue = ObjectUtils.isEmpty(gid) ? TypedItem.DEFAULT_ID : Long.parseLong(gid);
                idValue = ObjectUtils.isEmpty(id) ? TimedKey.ZERO_ID : Long.parseLong(id);
            } catch (Exception e) {
                message = "invalid url: " + url;
                LogUtil.warn("BookItemObjectDescriptor", message, null);
                return null;
            }

            return new BookItemDescriptorImpl(type, bookId, gidValue, idValue);
        }
    }

    class BookItemDescriptorImpl extends ObjectDescriptorImpl implements BookItemDescriptor {

        private final long book;

        /**
         * The type, gid and id come from the holder through ObjectDescriptorImpl; only the book id
         * is stored here.
         */
        private BookItemDescriptorImpl(long book, @NonNull MutableObject.MutableObjectHolder object) {
            super(object);
            this.book = book;
        }

        private BookItemDescriptorImpl(
                @NonNull String type, long book, long gid, long id) {
            super(type, gid, id);
            this.book = book;
        }

        @Override
        public String toString() {
            // The value of getSequence() is printed under the label "gid".
            return "BookItemDescriptor{" +
                    "type='" + getType() + '\'' +
                    ", book=" + getBookId() +
                    ", gid=" + getSequence() +
                    ", id=" + getId() +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // An exact class match is required, so an instance of a subclass is never equal to
            // this one.
            if (null == o || getClass() != o.getClass()) return false;
            BookItemDescriptorImpl that = (BookItemDescriptorImpl) o;
            if (this.getBookId() != that.getBookId()) return false;
            if (this.getSequence() != that.getSequence()) return false;
            if (this.getId() != that.getId()) return false;
            //noinspection SimplifiableIfStatement
            if (!this.getType().equals(that.getType())) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // The hash covers the same four values that equals compares, so equal descriptors hash
            // alike.
            int result = this.getType().hashCode();
            result = 31 * result + (int) (this.getBookId() ^ this.getBookId() >>> 32);
            result = 31 * result + (int) (this.getSequence() ^ this.getSequence() >>> 32);
            result = 31 * result + (int) (this.getId() ^ this.getId() >>> 32);
            return result;
        }

        @Override
        public long getBookId() {
            return book;
        }
    }
}
