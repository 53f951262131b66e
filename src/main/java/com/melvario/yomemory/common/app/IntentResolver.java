/*
 * Turns a book object into an explicit Android Intent that opens a UI page for viewing or editing
 * it. Each nested resolver handles one holder type: it picks a page name, looks up a ModuleEntry
 * for that page in a layout, builds a URI with UrlBuilder from "yomemory", "ui", the page as path
 * and query parameters, and targets the entry's activity class. The write flag selects ACTION_EDIT
 * over ACTION_VIEW and, for some types, also a different page. Every resolver returns null instead
 * of an Intent when a required lookup fails.
 */
package com.melvario.yomemory.common.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import org.melvario.cache.FileUtils;
import org.melvario.cache.GrowableBuffer;
import org.melvario.cache2.BitmapCache;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.model.YoClass;
import org.melvario.net.UrlBuilder;

public interface IntentResolver<D extends MutableObject.MutableObjectHolder> {

    /**
     * Returns null when no page or activity can be found for the object; callers must treat null
     * as "cannot be opened" rather than as an error.
     */
    @Nullable
    Intent resolveIntent(@NonNull BookAccessor context, @NonNull Activity activity, @NonNull D object,
                         boolean writeAccess);

    /**
     * Book pages take both the page name and the query parameters from the page store's fragment
     * request, so the URI mirrors that request.
     */
    static class BookIntentResolver implements IntentResolver<BookPage> {
        @Override
        public Intent resolveIntent(@NonNull BookAccessor context, @NonNull Activity activity, @NonNull BookPage object,
                         boolean writeAccess) {
            // The false argument and writeAccess are passed to the page store; a null request ends
            // resolution with null before any layout lookup.
            final FragmentFactory.FragmentRequest request = context.getPageStore().createFragmentRequest(object, false, writeAccess);
            if (request == null) {
                return null;
            }
            String page = request.getPage();

            final String action = writeAccess ? Intent.ACTION_EDIT : Intent.ACTION_VIEW;

            // Unlike the other resolvers, the layout comes from the store's owner rather than from
            // BookFactory by format version.
            final ModuleEntry entry = context.getStore().getOwner().getLayout().findAction(page);
            if (entry == null) {
                return null;
            }
            // All of the request's parameters are added to the URI as they are.
            final Uri uri = new UrlBuilder("yomemory", "ui")
                    .setPath(request.getPage())
                    .addParams(request.getParams()).toUri();
            return new Intent(action, uri, activity, entry.getActivityClass());
        }
    }

    static class PhotoIntentResolver implements IntentResolver<PhotoBookItem> {
        PhotoIntentResolver() {
        }

        @Override
        public Intent resolveIntent(@NonNull BookAccessor context, @NonNull Activity activity, @NonNull PhotoBookItem object,
                                    boolean writeAccess) {
            final EncryptedBook book = context.getBook();
            // The format version selects the BookType whose layout maps page names to activities;
            // an unknown version yields null and no Intent.
            final BookType bookType = BookFactory.getFactory(book.getFormatVersion());
            if (bookType == null) {
                return null;
            }
            final String page = writeAccess ? "photo_edit" : "photo";
            final ModuleEntry entry = bookType.getLayout().findAction(page);
            if (entry == null) {
                return null;
            }
            // Example: for a book with sequence S and a photo with id 42 opened read-only, the URI
            // has path "photo" and parameters book=S and photo=42.
            final Uri uri = new UrlBuilder("yomemory", "ui")
                    .setPath(page)
                    .addParam("book", book.getSequence())
                    .addParam("photo", String.valueOf(object.getObject().getId())).toUri();
            return new Intent(writeAccess ? Intent.ACTION_EDIT : Intent.ACTION_VIEW, uri,
                    activity, entry.getActivityClass());
        }
    }

    static class PictureIntentResolver implements IntentResolver<FileBookItem> {
        PictureIntentResolver() {
        }

        @Override
        public Intent resolveIntent(@NonNull BookAccessor context, @NonNull Activity activity,
                                    @NonNull FileBookItem item, boolean writeAccess) {
            final BookFileType fileType = item.getFileType();
            // Only JPEG and PNG files count as pictures; any other file type returns null, which
            // IntentRouter passes straight back to its caller.
            if (BookFileType.JPEG != fileType && BookFileType.PNG != fileType) {
                return null;
            }

            return buildPictureIntent(context, activity, item, writeAccess);
        }

        private Intent buildPictureIntent(@NonNull BookAccessor context, @NonNull Activity activity, @NonNull FileBookItem item,
                                          boolean writeAccess) {
            final EncryptedBook book = context.getBook();
            final BookType bookType = BookFactory.getFactory(book.getFormatVersion());
            if (bookType == null) {
                return null;
            }
            final String page = "picture";
            final ModuleEntry entry = bookType.getLayout().findAction(page);
            if (entry == null) {
                return null;
            }

            final String path;
            // Encrypted items are decrypted here on the calling thread before the Intent exists,
            // so resolveIntent can take as long as the decryption does.
            if (book.isEncrypted(item)) {
                final GrowableBuffer buffer = new GrowableBuffer();
                context.decryptObject(item, buffer);
                // An empty decryption result switches the URL to a resource URI for
                // ThumbnailUtil.missingAppIcon, so an Intent is still built.
                if (buffer.getSize() <= 0) {
                    path = FileUtils.ResourceUris.resourceUriString(YomApp.getApp(), ThumbnailUtil.missingAppIcon);
                } else {
                    // Encrypted items use the page file path, while plain items below use the item
                    // file path.
                    path = BookFileUtil.getPageFilePath(book, item);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.getSize());
                    // The decoded bitmap is put into the ACTIVE FILE cache under the same path
                    // that goes into the Intent, so that path doubles as the cache key.
                    BitmapCache.getCache(BitmapCache.CachePolicy.ACTIVE, ObjectType.FILE).put(path, bitmap);
                }
            } else {
                // Plain items need no decoding, so only their file path travels in the URI.
                path = BookFileUtil.getItemFilePath(book, item);
            }

            final Uri uri = new UrlBuilder("yomemory", "ui")
                    .setPath(page)
                    .addParam("url", path).toUri();
            return new Intent(writeAccess ? Intent.ACTION_EDIT : Intent.ACTION_VIEW, uri,
                    activity, entry.getActivityClass());
        }
    }

    static class TagIntentResolver implements IntentResolver<DynamicObject> {
        TagIntentResolver() {
        }

        @Override
        public Intent resolveIntent(@NonNull BookAccessor context, @NonNull Activity activity, @NonNull DynamicObject object,
                                    boolean writeAccess) {
            final EncryptedBook book = context.getBook();
            final BookType bookType = BookFactory.getFactory(book.getFormatVersion());
            if (bookType == null) {
                return null;
            }
            final String page = writeAccess ? "tag_edit" : "tag_view";
            final ModuleEntry entry = bookType.getLayout().findAction(page);
            if (entry == null) {
                return null;
            }

            // The entity's class code is added next to the id, so the id in the URI is always
            // paired with the class it belongs to.
            final YoClass yoClass = object.getObject().getEntity();
            final Uri uri = new UrlBuilder("yomemory", "ui")
                    .setPath(page)
                    .addParam("book", book.getSequence())
                    .addParam("class", yoClass.getCode())
                    .addParam("id", String.valueOf(object.getObject().getId())).toUri();
            return new Intent(writeAccess ? Intent.ACTION_EDIT : Intent.ACTION_VIEW, uri,
                    activity, entry.getActivityClass());
        }
    }
}
