/*
 * Builds and parses the app's "yomemory" URLs for objects, entities and enums through UrlBuilder
 * and android.net.Uri. Object URLs carry the type as their path, plus a book parameter and either
 * id or gid. parseUrl chooses by host: env gives EnvParams, object gives an ObjectRef through
 * parseObjectUrl, and enum gives an EnumKey through parseEnumUrl. Unknown hosts and malformed
 * input give null rather than an exception.
 */
package com.melvario.yomemory.common.util;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.EnvType;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.model.ObjectImpl;
import org.melvario.model.ObjectKey;
import org.melvario.model.TimedKey;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.TypedItem;
import org.melvario.net.UrlBuilder;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * url utility
 */
public class UrlUtil {

    /**
     * Reads the first non-empty value of the query parameters type, class and clazz, in that
     * order, and returns null if none is set.
     */
    @Nullable
    public static String getObjectType(@NonNull Uri uri) {
        String t = uri.getQueryParameter("type");
        if (ObjectUtils.isEmpty(t)) {
            t = uri.getQueryParameter("class");
            if (ObjectUtils.isEmpty(t)) {
                t = uri.getQueryParameter("clazz");
            }
        }
        return t;
    }

    public static String buildEntityUrl(@NonNull EnvType type, @NonNull String id) {
        final UrlBuilder urlBuilder = new UrlBuilder("yomemory", type.getClazz());
        // The entity id is carried as the URL fragment, and the EnvType code becomes the path.
        urlBuilder.setPath(type.getCode()).setFragment(id);
        return urlBuilder.toUri().toString();
    }

    /**
     * The buildObjectUrl overloads all end in the (long, String, long) form, taking the book
     * sequence and the key's type and id.
     */
    public static String buildObjectUrl(
            @NonNull EncryptedBook book,
            @NonNull ObjectKey.HasObjectKey object) {
        return buildObjectUrl(book.getSequence(), object.getKey());
    }

    public static String buildObjectUrl(
            @NonNull EncryptedBook book,
            @NonNull ObjectKey objectKey) {
        return buildObjectUrl(book.getSequence(), objectKey.getType(), objectKey.getId());
    }

    public static String buildObjectUrl(
            long bookGid,
            @NonNull ObjectKey.HasObjectKey object) {
        return buildObjectUrl(bookGid, object.getKey());
    }

    public static String buildObjectUrl(
            long bookGid,
            @NonNull ObjectKey objectKey) {
        return buildObjectUrl(bookGid, objectKey.getType(), objectKey.getId());
    }

    public static String buildObjectUrl(
            @NonNull BookItemDescriptor descriptor) {
        // The descriptor is passed as a HasObjectKey, so its key supplies the type and id, and
        // getBookId supplies the book.
        return buildObjectUrl(descriptor.getBookId(), descriptor);
    }

    @Nullable
    public static String buildObjectUrl(long bookGid, @NonNull String objectType, long objectId) {
        @NonNull final UrlBuilder urlBuilder = new UrlBuilder("yomemory", "object");
        urlBuilder.setPath(objectType);
        urlBuilder.addParam("book", bookGid);
        // ZERO_ID gives null instead of a URL, so callers must handle null.
        if (TimedKey.ZERO_ID == objectId) {
            return null;
        }
        urlBuilder.addParam("id", objectId);
        return urlBuilder.toUri().toString();
    }

    /**
     * Throws IllegalArgumentException for a DEFAULT_ID object. Book objects get no book parameter,
     * and for other objects a DEFAULT_ID book id is written as 1.
     */
    public static String buildGidUrl(long bookId, @NonNull String objectType, long objectId) {
        if (TypedItem.DEFAULT_ID == objectId) {
            throw new IllegalArgumentException("object not assigned global id");
        }
        @NonNull final UrlBuilder urlBuilder = new UrlBuilder("yomemory", "object");
        urlBuilder.setPath(objectType);
        if (!ObjectUtils.equalsLoosely(objectType, ObjectType.BOOK.getCode())) {
            if (TypedItem.DEFAULT_ID != bookId) {
                urlBuilder.addParam("book", bookId);
            } else {
                // parseObjectUrl replaces any book id of 1 or less with the caller's book, if the
                // parsed descriptor reports it that way.
                urlBuilder.addParam("book", 1L);
            }
        }
        urlBuilder.addParam("gid", objectId);
        return urlBuilder.toUri().toString();
    }

    /**
     * Object and enum URLs default to the book from context.getMeta().getSequence().
     */
    @Nullable
    public static Object parseUrl(@NonNull BookContext context, @NonNull String url) {
        final Uri uri = Uri.parse(url);
        final String host = uri.getHost();
        // The URL must have a path; its first character is dropped, e.g. "/theme" gives "theme".
        final String path = uri.getPath().substring(1);
        if ("env".equals(host)) {
            String value = uri.getFragment();
            if (ObjectUtils.isEmpty(value)) {
                return null;
            }
            // Everything from the first '?' in the fragment is dropped, e.g. "dark?x=1" gives
            // "dark".
            final int i = value.indexOf('?');
            if (i >= 0) {
                value = value.substring(0, value.indexOf('?'));
            }
            return new EnvParams(path, value);
        } else if ("object".equals(host)) {
            return parseObjectUrl(context.getMeta().getSequence(), url);
        } else if ("enum".equals(host)) {
            return parseEnumUrl(context.getMeta().getSequence(), url);
        }
        return null;
    }

    /**
     * Returns null for a wrong host, a URL the factory cannot parse, a failed book open or an
     * unknown class. Built-in ObjectType codes are used directly; any other type is looked up as a
     * class in the book opened by bookId.
     */
    @Nullable
    public static BookItemDescriptor parseObjectUrl(long bookId, @NonNull String url) {
        final Uri uri = Uri.parse(url);
        if (!"object".equals(uri.getHost())) {
            return null;
        }
        final BookItemDescriptor descriptor =
                BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl(url);
        if (descriptor == null) {
            return null;
        }
        // A book id of 1 or less in the URL falls back to the caller's bookId.
        long actualBookId = descriptor.getBookId() <= 1 ? bookId : descriptor.getBookId();
        TypeDescriptor typeDescriptor;
        ObjectType type = ObjectType.ofCode(descriptor.getType());
        if (type == null) {
            final BookAccessor book;
            try {
                // The class lookup opens bookId, the caller's book, not actualBookId.
                book = BookFactory.openBookContext(bookId);
            } catch (Exception e) {
                LogUtil.warn("UrlUtil", "book not found: " + bookId, e);
                //book not found
                return null;
            }
            typeDescriptor = book.getRootNode().findClass(descriptor.getType());
        } else {
            typeDescriptor = type;
        }
        if (typeDescriptor == null) {
            return null;
        }
        // The ObjectRef gets DEFAULT_ID as its id, the descriptor's sequence, and the descriptor's
        // id as its gid.
        return new ObjectRef(actualBookId, typeDescriptor, TypedItem.DEFAULT_ID
                , descriptor.getSequence(), descriptor.getId());
    }

    /**
     * Expects a path "/type/name" split at the last slash, so the type may contain slashes, e.g.
     * "/a/b/c" gives type "a/b" and name "c". The book query parameter, when it parses as a long,
     * overrides bookId.
     */
    @Nullable
    public static EnumKey parseEnumUrl(long bookId, @NonNull String url) {
        final Uri uri = Uri.parse(url);
        if (!"enum".equals(uri.getHost())) {
            return null;
        }
        final String e = "invalid enum url: \"" + url + "\"";
        final String path = uri.getPath();
        if (ObjectUtils.isEmpty(path) || !path.startsWith("/")) {
            LogUtil.warn("UrlUtil", e, new IllegalArgumentException(e));
            return null;
        }
        final int typeEnd = path.lastIndexOf('/');
        // typeEnd 0 means there is no type ("/name"), and a trailing '/' means there is no name.
        if (typeEnd <= 0 || typeEnd >= path.length() - 1) {
            LogUtil.warn("UrlUtil", e, new IllegalArgumentException(e));
            return null;
        }
        final String type = path.substring(1, typeEnd);
        final String name = path.substring(typeEnd + 1);
        if (ObjectUtils.isEmpty(type) || ObjectUtils.isEmpty(name)) {
            LogUtil.warn("UrlUtil", e, new IllegalArgumentException(e));
            return null;
        }
        final long book = ObjectUtils.toLong(uri.getQueryParameter("book"), bookId);
        return new EnumKey(book, type, name);
    }

    /**
     * Object reference bound to a book gid, whose type code is the code of its TypeDescriptor.
     */
    public static class ObjectRef extends ObjectImpl<TypeDescriptor> implements BookItemDescriptor {
        private final long bookGid;

        public ObjectRef(long bookGid, @NonNull TypeDescriptor type, Long id, Long sequence, Long gid) {
            super(type, id, sequence, gid);
            this.bookGid = bookGid;
        }

        @Override
        public long getBookId() {
            return bookGid;
        }

        @NonNull
        @Override
        public String getType() {
            return getEntity().getCode();
        }
    }

    /**
     * Holds an env URL's path without its leading slash as the name, and the fragment before any
     * '?' as the value.
     */
    public static class EnvParams {
        @NonNull
        private final String name;
        @NonNull
        private final String value;

        public EnvParams(@NonNull String name, @NonNull String value) {
            this.name = name;
            this.value = value;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public String getValue() {
            return value;
        }
    }
}
