/*
 * Tracks views attached for one activity under string keys, each paired with a weak reference to
 * the group it was added to, and calls per-class handlers when a view is removed for good.
 * attachView records a view, and detachView pulls it out of its group while keeping its key, so
 * getView still finds it. removeView, removeByType and removeAll drop the key as well. Handlers
 * are matched on the view's exact runtime class.
 */
package org.melvario.app;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.melvario.model.MapEntry;

public class ViewRegistry {

    /**
     * Maps each key to a (view, parent group) pair; the group is held weakly so a registered view
     * does not keep a discarded layout alive, and the reference itself is null after detachView.
     */
    private final Map<String, MapEntry<View, WeakReference<ViewGroup>>> viewGroups =
            new HashMap<>();
    private final Map<Class, ViewHandler> handlers = new HashMap<>();
    private final Activity activity;

    public ViewRegistry(Activity activity) {
        this.activity = activity;
    }

    public <T extends View> void register(@NonNull ViewHandler<T> handler) {
        handlers.put(handler.getViewClass(), handler);
    }

    /**
     * Removes only the first entry whose view class equals viewClass exactly, so subclasses do not
     * match; when no handler is registered for that class, nothing is removed at all.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> void removeByType(@NonNull Class<T> viewClass) {
        ViewHandler handler = handlers.get(viewClass);
        if (handler == null) {
            return;
        }
        String viewKey = null;
        for (Map.Entry<String, MapEntry<View, WeakReference<ViewGroup>>> entry
                : viewGroups.entrySet()) {
            View registered = entry.getValue().getKey();
            if (registered.getClass() == viewClass) {
                viewKey = entry.getKey();
                break;
            }
        }
        if (viewKey == null) {
            return;
        }
        MapEntry<View, WeakReference<ViewGroup>> viewEntry = viewGroups.remove(viewKey);
        WeakReference<ViewGroup> ref = viewEntry.getValue();
        ViewGroup group = ref == null ? null : ref.get();
        if (group != null) {
            group.removeView(viewEntry.getKey());
        }
        handler.onViewRemoved(viewEntry.getKey());
    }

    @SuppressWarnings("unchecked")
    public void removeView(String viewKey) {
        MapEntry<View, WeakReference<ViewGroup>> viewEntry = viewGroups.remove(viewKey);
        if (viewEntry == null) {
            return;
        }
        WeakReference<ViewGroup> ref = viewEntry.getValue();
        ViewGroup group = ref == null ? null : ref.get();
        if (group != null) {
            group.removeView(viewEntry.getKey());
        }
        // The handler lookup comes after removal, so a view without a handler is still dropped
        // here, unlike in removeByType.
        ViewHandler handler = handlers.get(viewEntry.getKey().getClass());
        if (handler != null) {
            handler.onViewRemoved(viewEntry.getKey());
        }
    }

    public View getView(String viewKey) {
        MapEntry<View, WeakReference<ViewGroup>> viewEntry = viewGroups.get(viewKey);
        if (viewEntry == null) {
            return null;
        }
        return viewEntry.getKey();
    }

    public boolean attachView(String viewKey, View view, @NonNull ViewGroup group) {
        // Any earlier view under this key is taken out of its group first, even when the new view
        // is then rejected, which leaves the old one registered but detached.
        detachView(viewKey);
        // Identity check: only views created with this registry's activity as their context are
        // accepted.
        if (activity != view.getContext()) {
            return false;
        }
        viewGroups.put(viewKey, MapEntry.<View, WeakReference<ViewGroup>>of(
                view, new WeakReference<>(group)));
        return true;
    }

    public ViewGroup detachView(String viewKey) {
        MapEntry<View, WeakReference<ViewGroup>> viewEntry = viewGroups.get(viewKey);
        if (viewEntry == null) {
            return null;
        }
        // Clearing the group reference makes a second detach, or a later removal, skip calling
        // removeView on the group.
        WeakReference<ViewGroup> weakRef = viewEntry.setValue(null);
        if (weakRef == null) {
            return null;
        }
        ViewGroup group = weakRef.get();
        if (group == null) {
            return null;
        }
        group.removeView(viewEntry.getKey());
        return group;
    }

    public void removeAll() {
        // Calls removeByType once per registered view, so every view whose class has a handler is
        // removed.
        for (MapEntry<View, WeakReference<ViewGroup>> viewEntry
                : new ArrayList<>(viewGroups.values())) {
            removeByType(viewEntry.getKey().getClass());
        }
    }

    public interface ViewHandler<T> {

        Class<T> getViewClass();

        void onViewRemoved(T view);
    }
}
