/*
 * Maps object type descriptors to renderers fixed at construction: book pages get the date
 * renderer, photos an ItemRenderer and files a NoteRenderer.
 */
package com.melvario.yomemory.v2.book.envprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.document2.ItemRenderer;
import com.melvario.yomemory.common.book.document2.NoteRenderer;
import com.melvario.yomemory.common.book.document2.Renderer;
import com.melvario.yomemory.common.book.document2.RendererProvider;
import com.melvario.yomemory.common.addon.ObjectType;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.TypeDescriptor;

public class ProviderRegistry extends RendererProvider {

    private final Map<TypeDescriptor, Renderer> providers = new HashMap<>();

    public ProviderRegistry() {
        providers.put(ObjectType.BOOK_PAGE, new PageDateAttribute());
        providers.put(ObjectType.PHOTO, new ItemRenderer());
        providers.put(ObjectType.FILE, new NoteRenderer());
    }

    @Override
    @Nullable
    public Renderer findRenderer(@NonNull final TypeDescriptor type) {
        // Lookup relies on TypeDescriptor equality and hashing; a type with no entry yields null,
        // so callers must handle a missing renderer.
        return providers.get(type);
    }
}
