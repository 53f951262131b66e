/*
 * Singleton that gives StatefulModel instances integer IDs and finds them again by ID, keeping all
 * its state in static weak-keyed maps. registerModel reuses the ID of an instance already stored;
 * otherwise it takes the next counter value and files the new key under its owner. release clears
 * and drops a controller's extras map and removes the entry for the controller's model ID.
 * findModel and registerModel synchronize on the singleton.
 */
package org.melvario.mvc;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.melvario.util.CollectionUtils;

/**
 * 模型注册机.
 *
 */
public class ModelRegistry {

    private static final WeakHashMap<FragmentController, Map<Object, Object>>
            controllerExtras = new WeakHashMap<>();


    private static final WeakHashMap<Object, List<ModelKey>>
            ownerKeys = new WeakHashMap<>();

    private static final WeakHashMap<ModelKey, StatefulModel>
            modelsByKey = new WeakHashMap<>();

    private static final ModelRegistry instance = new ModelRegistry();

    private static final AtomicInteger idCounter = new AtomicInteger();

    private ModelRegistry() {

    }

    static ModelRegistry getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    final synchronized <M extends StatefulModel> M findModel(final int id) {
        // A new ModelKey finds the stored entry because equals and hashCode compare the wrapped
        // Integer; an unknown ID gives null.
        return (M) modelsByKey.get(new ModelKey(id));
    }

    final synchronized int registerModel(@NonNull final Object owner, @NonNull final StatefulModel model) {
        // Reuse is by identity, so an equal but distinct model gets a new ID; the scan is linear
        // in the number of stored models.
        for (Map.Entry<ModelKey, StatefulModel> entry : modelsByKey.entrySet()) {
            if (entry.getValue() == model) {
                return entry.getKey().value;
            }
        }
        int id = idCounter.incrementAndGet();
        ModelKey key = new ModelKey(id);
        modelsByKey.put(key, model);
        CollectionUtils.putItem(ownerKeys, owner, key);
        return id;
    }

    public void release(@NonNull FragmentController owner) {
        Map<Object, Object> map = controllerExtras.get(owner);
        if (map != null) {
            map.clear();
        }
        controllerExtras.remove(owner);
        modelsByKey.remove(new ModelKey(owner.getModelId()));
    }

    private static class ModelKey {
        final Integer value;

        private ModelKey(int id) {
            value = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ModelKey modelKey = (ModelKey) o;
            return value.equals(modelKey.value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }
}
