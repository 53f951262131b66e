package org.melvario.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners of an owner, by listener type, held weakly: a listener that nothing else holds is
 * dropped.
 */
public class WeakListenerRegistry {

    @NonNull
    private final Object owner;
    private final Map<Class<?>, List<WeakReference<Object>>> listeners = new LinkedHashMap<>();

    public WeakListenerRegistry(@NonNull Object owner) {
        this.owner = owner;
    }

    public synchronized <L> void addListener(@NonNull Class<L> type, L listener) {
        if (listener == null) return;
        List<WeakReference<Object>> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        for (WeakReference<Object> ref : list) {
            if (ref.get() == listener) return;
        }
        list.add(new WeakReference<Object>(listener));
    }

    /**
     * The live listeners of the given type, in the order they were added.
     */
    @NonNull
    public synchronized <L> List<L> getListeners(@NonNull Class<L> type) {
        List<L> result = new ArrayList<>();
        List<WeakReference<Object>> list = listeners.get(type);
        if (list == null) return result;
        for (Iterator<WeakReference<Object>> it = list.iterator(); it.hasNext(); ) {
            Object listener = it.next().get();
            if (listener == null) {
                it.remove();
            } else {
                result.add(type.cast(listener));
            }
        }
        return result;
    }

    /**
     * Makes the given listener the only one of its type.
     */
    public synchronized <L> void setListener(@NonNull Class<L> type, L listener) {
        listeners.remove(type);
        addListener(type, listener);
    }

    /**
     * The first live listener of the given type, or null when there is none.
     */
    @Nullable
    public synchronized <L> L getListener(@NonNull Class<L> type) {
        List<L> list = getListeners(type);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public String toString() {
        return "WeakListenerRegistry{" + owner.getClass().getSimpleName() + "}";
    }
}
