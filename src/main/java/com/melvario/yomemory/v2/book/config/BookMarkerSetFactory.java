/*
 * Collects the type descriptors that the book's renderer configuration lists as marker layer
 * items, for the BookInstaller base to use. The list is copied into a HashSet, so duplicates
 * collapse and the returned set has no defined order.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.BookInstaller;
import com.melvario.yomemory.common.book.context.RendererConfigLoader;
import com.melvario.yomemory.common.marker.RendererType;
import org.melvario.model.TypeDescriptor;

import java.util.HashSet;
import java.util.Set;

public class BookMarkerSetFactory extends BookInstaller {

    /**
     * Package-private; BookModuleV2 creates a new one on each call.
     */
    BookMarkerSetFactory() {

    }
    @Override
    protected Set<TypeDescriptor> collectDataSets(@NonNull BookAccessor bookAccessor) {

        Set<TypeDescriptor> hardwiredClasses = new HashSet<>();

        RendererConfigLoader layerProvider = bookAccessor.getRatingConfig();

        java.util.List<TypeDescriptor> markerClasses = layerProvider.getStore().getLayerItems(RendererType.MARKER);
        hardwiredClasses.addAll(markerClasses);

        return hardwiredClasses;
    }
}
