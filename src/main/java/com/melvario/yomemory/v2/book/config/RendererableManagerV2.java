/*
 * Turns the string-keyed renderer configs in a RendererableStoreV2 into layer items keyed by book
 * class or object type. Each key is looked up first as a class in the context's class manager and,
 * failing that, as an object type code; keys matching neither are dropped. Class marker renderers
 * come first in class-manager order, then object-type markers, then inner renderers.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.addon.ObjectType;
import org.melvario.model.ClassManager;
import org.melvario.model.YoClass;
import org.melvario.ui.render.PageRendererConfig;

import java.util.HashMap;
import java.util.Map;

public class RendererableManagerV2 extends LayerManager<RendererableStoreV2> {

    private final ClassManager classManager;

    RendererableManagerV2(@NonNull BookContextV2 context) {
        super(context);
        // The class manager is read once here and used for every lookup in initLayers.
        this.classManager = context.getRootNode();
    }

    @Override
    public void initLayers(@NonNull RendererableStoreV2 store) {

        // Marker configs are split into two maps first so that class renderers can be added in
        // class-manager order rather than store order.
        Map<ObjectType, PageRendererConfig> objTypeData = new HashMap<>();
        Map<YoClass, PageRendererConfig> clazzData = new HashMap<>();
        Map<String, PageRendererConfig> allMarkerRenderers = store.getItems(RendererType.MARKER);

        if (allMarkerRenderers != null) {

            for (Map.Entry<String, PageRendererConfig> entry : allMarkerRenderers.entrySet()) {

                YoClass clazz = classManager.findClass(entry.getKey());
                // A class name takes precedence over an object type code with the same text, so a
                // key matching both is added only as a class.
                if (clazz != null) {
                    clazzData.put(clazz, entry.getValue());
                } else {
                    ObjectType objType = ObjectType.ofCode(entry.getKey());
                    if (objType != null) {
                        objTypeData.put(objType, entry.getValue());
                    }
                }
            }
        }

        // class renderers are added in the order of the class manager
        for (YoClass clazz : classManager.getClasses()) {
            if (clazzData.containsKey(clazz)) {
                addLayerItem(RendererType.MARKER, clazz, clazzData.get(clazz));
            }
        }

        // Object-type markers follow all class markers, in HashMap iteration order, which is
        // unspecified.
        for (ObjectType objectType: objTypeData.keySet()) {
            addLayerItem(RendererType.MARKER, objectType, objTypeData.get(objectType));
        }

        Map<String, PageRendererConfig> allInnerRenderers = store.getItems(RendererType.INNER);
        if (allInnerRenderers != null) {

            // Inner renderers need no reordering, so each is added as soon as its key resolves.
            for (Map.Entry<String, PageRendererConfig> entry : allInnerRenderers.entrySet()) {

                String code = entry.getKey();
                YoClass clazz = classManager.findClass(code);
                if (clazz != null) {
                    addLayerItem(RendererType.INNER, clazz, entry.getValue());
                } else {
                    ObjectType objType = ObjectType.ofCode(code);
                    if (objType != null) {
                        addLayerItem(RendererType.INNER, objType, entry.getValue());
                    }
                }
            }
        }

    }

    @NonNull
    @Override
    public String getName() {
        return "RendererableManagerV2";
    }
}
