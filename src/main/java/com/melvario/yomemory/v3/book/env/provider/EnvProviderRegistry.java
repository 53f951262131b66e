/*
 * Maps content type descriptors to renderers: book pages go to PageEnvProvider, photos to
 * ItemRenderer and files to NoteRenderer, and findRenderer looks the owner type up in that map.
 */
package com.melvario.yomemory.v3.book.env.provider;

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

public class EnvProviderRegistry extends RendererProvider {

    /**
     * Static, so all instances share one map; each constructor call refills it, and put replaces
     * the three entries with new renderer objects.
     */
    private static final Map<TypeDescriptor, Renderer> PROVIDERS = new HashMap<>();

    public EnvProviderRegistry() {
        PROVIDERS.put(ObjectType.BOOK_PAGE, new PageEnvProvider());
        PROVIDERS.put(ObjectType.PHOTO, new ItemRenderer());
        PROVIDERS.put(ObjectType.FILE, new NoteRenderer());
    }

    @Nullable
    @Override
    public Renderer findRenderer(@NonNull final TypeDescriptor ownerType) {
        // Types never registered give null, so callers must handle a missing renderer.
        return PROVIDERS.get(ownerType);
    }

}
