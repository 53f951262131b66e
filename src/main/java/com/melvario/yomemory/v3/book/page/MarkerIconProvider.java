/*
 * Gathers the type descriptors a book uses in its ICON and MARKER renderer layers into one set.
 * The rating config store provides both layers.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.BookInstaller;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.model.TypeDescriptor;

import java.util.HashSet;
import java.util.Set;

public class MarkerIconProvider extends BookInstaller {

    MarkerIconProvider() {
    }

    @Override
    protected Set<TypeDescriptor> collectDataSets(@NonNull final BookAccessor book) {
        // A HashSet, so a descriptor in both layers is counted once.
        final Set<TypeDescriptor> icons = new HashSet<>();
        icons.addAll(book.getRatingConfig().getStore().getLayerItems(RendererType.ICON));
        icons.addAll(book.getRatingConfig().getStore().getLayerItems(RendererType.MARKER));
        return icons;
    }
}
