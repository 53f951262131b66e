/*
 * Registers a RendererCache's configs as layer items on a book. Each key is resolved against the
 * book's class manager first and the built-in object types second.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.model.ClassManager;
import org.melvario.model.YoClass;
import org.melvario.ui.render.PageRendererConfig;

import java.util.Map;
import java.util.Map.Entry;

public class RendererableManager extends LayerManager<RendererCache> {

    public RendererableManager(@NonNull final BookAccessor book) {
        super(book);
    }

    @Override
    public void initLayers(@NonNull final RendererCache db) {
        final ClassManager classManager = getBook().getRootNode();
        // Goes through each renderer type the cache holds and its configs keyed by name.
        for (final RendererType rt : db.getKeys()) {

            final Map<String, PageRendererConfig> items = db.getItems(rt);
            if (items == null) {
                continue;
            }
            for (final Entry<String, PageRendererConfig> item : items.entrySet()) {
                final String key = item.getKey();
                // a key names either a class of the book or a built-in object type
                final YoClass clazz = classManager.findClass(key);
                if (clazz != null) {
                    addLayerItem(rt, clazz, item.getValue());
                    continue;
                }
                // Only keys with no matching class get here, so a class match wins over an object
                // type with the same code, and a key matching neither is dropped.
                final ObjectType type = ObjectType.ofCode(key);
                if (type != null) {
                    addLayerItem(rt, type, item.getValue());
                }
            }
        }
    }

    @Override
    @NonNull
    public String getName() {
        return "RendererableManagerV3";
    }
}
