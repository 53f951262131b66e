/*
 * Dispatches intent resolution to a registered IntentResolver chosen by the runtime class of the
 * object. The constructor installs resolvers for photo items, file items, dynamic objects and book
 * pages; subclasses may add or replace entries through registerResolver.
 */
package com.melvario.yomemory.common.app;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.context.BookType;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;

public abstract class IntentRouter<M extends BookType> extends BookType.TypeHolder<M> {

    /**
     * Keyed by exact class; the field initializer runs after super(type) but before the
     * constructor body, so the map exists when the defaults are registered.
     */
    private Map<Class, IntentResolver> resolvers = new HashMap<>();

    protected IntentRouter(@NonNull M type) {
        super(type);
        registerResolver(PhotoBookItem.class, new IntentResolver.PhotoIntentResolver());
        registerResolver(FileBookItem.class, new IntentResolver.PictureIntentResolver());
        registerResolver(DynamicObject.class, new IntentResolver.TagIntentResolver());
        registerResolver(BookPage.class, new IntentResolver.BookIntentResolver());
    }

    /**
     * Registering a class again replaces its earlier resolver, because HashMap.put overwrites the
     * existing entry.
     */
    protected void registerResolver(@NonNull Class<?> clazz, @NonNull IntentResolver resolver) {
        resolvers.put(clazz, resolver);
    }

    @Nullable
    public Intent resolveIntent(@NonNull BookAccessor context, @NonNull Activity activity,
                                @NonNull MutableObject.MutableObjectHolder object, boolean writeAccess) {
        // Lookup uses getClass(), not instanceof, so a subclass of a registered type finds nothing
        // and no superclass is tried; unregistered types return null.
        final IntentResolver<MutableObject.MutableObjectHolder> resolver = resolvers.get(object.getClass());
        if (resolver == null) {
            return null;
        }
        return resolver.resolveIntent(context, activity, object, writeAccess);
    }
}
