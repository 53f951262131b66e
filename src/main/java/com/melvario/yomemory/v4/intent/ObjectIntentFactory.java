/*
 * Singleton intent factory for version 4 books that adds one resolver, for loaded GPS routes. The
 * handler finds the BookType that matches the route's book format version and looks up the
 * "route_view" or "route_edit" page in that type's layout. It builds a URI from "yomemory" and
 * "ui" carrying the book sequence and the route object id, then returns an explicit intent to the
 * registered activity. It returns null when either lookup fails.
 */
package com.melvario.yomemory.v4.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.IntentResolver;
import com.melvario.yomemory.common.app.ModuleEntry;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.v4.book.config.BookFactory;

import org.melvario.net.UrlBuilder;

public class ObjectIntentFactory extends com.melvario.yomemory.v3.factory.ObjectIntentFactory<BookFactory> {
    private static ObjectIntentFactory instance;

    private ObjectIntentFactory(@NonNull BookFactory bookFactory) {
        super(bookFactory);

        // Registered in the constructor, so the resolver is present from the first getInstance
        // call.
        registerResolver(GpsItem.LoadedRoute.class, new ObjectIntentHandler());
    }

    /**
     * The first call fixes the BookFactory; later arguments are ignored.
     */
    public static synchronized ObjectIntentFactory getInstance(
            @NonNull BookFactory bookFactory) {
        if (null == instance) {
            instance = new ObjectIntentFactory(bookFactory);
        }
        return instance;
    }

    @NonNull
    @Override
    public String getName() {
        return "ObjectIntentFactoryV4";
    }

    private static class ObjectIntentHandler implements IntentResolver<GpsItem.LoadedRoute> {

        @Nullable
        @Override
        public Intent resolveIntent(
                @NonNull BookAccessor editBook, @NonNull Activity context,
                @NonNull GpsItem.LoadedRoute item, boolean isEdit) {
            // Find the type of the book
            final EncryptedBook book = editBook.getBook();
            // Uses the route's own book format version rather than this factory's, so the page is
            // found in that version's layout.
            final BookType bookType = com.melvario.yomemory.common.book.context.BookFactory.getFactory(book.getFormatVersion());
            if (null == bookType) {
                return null;
            }

            // These ids must match the actions registered by the page registry, such as
            // "route_view" and "route_edit" in RealizerFactory.
            final String pageId = isEdit ? "route_edit" : "route_view";
            final ModuleEntry action = bookType.getLayout().findAction(pageId);
            if (null == action) {
                return null;
            }
            final Uri uri = new UrlBuilder("yomemory", "ui")
                    .setPath(pageId)
                    .addParam("book", Long.valueOf(book.getSequence()))
                    .addParam("id", String.valueOf(item.getObject().getId()))
                    .toUri();
            // An edit request uses ACTION_EDIT and a view request ACTION_VIEW; both target the
            // registered activity class directly.
            return new Intent(
                    isEdit ? Intent.ACTION_EDIT : Intent.ACTION_VIEW,
                    uri, context, action.getActivityClass());
        }
    }
}
