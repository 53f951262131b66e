/*
 * Keeps a fixed set of Selectable2 toggles in single-selection mode: checking one unchecks the
 * rest, and unchecking the selected one is reverted, so the selection can move but not be cleared.
 * The constructor installs one shared listener on every item. That listener forwards each change
 * to the optional caller listener, updates selectedId and notifies OnSelectedListener
 * registrations. The static factories build CheckableToggle items through ViewBinder and set each
 * one's state to an id.
 */
package org.melvario.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.Pair;
import org.melvario.util.ObjectUtils;
import org.melvario.util.WeakListenerRegistry;

/**
 * <strong>Selection management for button like objects</strong>
 * Automatically select one object from a set at a time.
 * <p/>
 */
public class SelectionGroup {
    /**
     * Starts as the first item's id, although the constructor checks no item.
     */
    @NonNull
    private int selectedId = 0;
    private WeakListenerRegistry listeners = new WeakListenerRegistry(this);

    /**
     * Checkable object set
     */
    final List<Selectable2<Integer>> items;

    //MARK: Factory methods

    public static SelectionGroup createFromBindings(@NonNull final ViewBinder.BindingSpec[] bindings,
                                                    int resId,
                                                    final Selectable2.OnCheckChangeListener listener,
                                                    View... rootViews) {
        // One toggle per root view; each root view gets every spec turned into a binding, and its
        // own view id is set as the toggle's state. toBinding returns null for a spec type it does
        // not recognise, leaving a null array entry.
        final List<Selectable2<Integer>> tbs = new ArrayList<>(rootViews.length);
        for (final View rootView : rootViews) {
            StateBinding[] bindingArray = new StateBinding[bindings.length];
            for (int i = 0; i < bindings.length; i++) {
                bindingArray[i] = ViewBinder.toBinding(rootView, bindings[i]);
            }
            CheckableToggle toggle = ViewBinder.fromBindings(rootView,
                    resId,
                    bindingArray);
            toggle.setState(rootView.getId());
            tbs.add(toggle);
        }
        return new SelectionGroup(listener, tbs);
    }

    public static SelectionGroup createFromIds(final View rootView,
                                               @Nullable DrawableDescriptor trueDrawable,
                                               @Nullable DrawableDescriptor falseDrawable,
                                               final Selectable2.OnCheckChangeListener listener,
                                               int... ids) {
        final List<Selectable2<Integer>> tbs = new ArrayList<>(ids.length);
        // Each id is the view looked up under rootView, the label and drawable target passed to
        // ViewBinder, and the toggle's state.
        for (int id : ids) {
            View view = rootView.findViewById(id);
            CheckableToggle toggle = ViewBinder.fromBindings(view,
                    id,
                    ViewBinder.createDrawableBinding(view,
                            id,
                            falseDrawable, trueDrawable));
            toggle.setState(id);
            tbs.add(toggle);
        }
        return new SelectionGroup(listener, tbs);
    }

    public static SelectionGroup createFromPairs(final View rootView,
                                                 boolean isRadio,
                                                 final Selectable2.OnCheckChangeListener listener,
                                                 @NonNull Pair<Integer, Integer>... ids) {
        final List<Selectable2<Integer>> tbs = new ArrayList<>(ids.length);
        for (Pair<Integer, Integer> id : ids) {
            int viewId = id.getSecond();
            // Second value picks the container view, 0 meaning rootView itself; first value is the
            // toggle's state and the RadioButton or CheckBox id, depending on isRadio. Example:
            // isRadio false, pair (7, 0) uses CheckBox 7 inside rootView.
            View view = viewId == 0 ? rootView : rootView.findViewById(viewId);
            CheckableToggle toggle = ViewBinder.build(view, isRadio, viewId,
                    isRadio ? id.getFirst() : 0,
                    isRadio ? 0 : id.getFirst());
            toggle.setState(id.getFirst());
            tbs.add(toggle);
        }
        return new SelectionGroup(listener, tbs);
    }

    /**
     * An empty list throws IndexOutOfBoundsException at tbs.get(0); items is an unmodifiable view
     * over tbs, not a copy.
     */
    public SelectionGroup(final Selectable2.OnCheckChangeListener listener,
                          final List<? extends Selectable2<Integer>> tbs) {
        // default to first toggle button
        selectedId = tbs.get(0).getId();
        // set immutable field
        this.items = Collections.unmodifiableList(tbs);
        // The caller listener sees every event, including unchecks that are then reverted, and its
        // return value is ignored.
        final Selectable2.OnCheckChangeListener stub = new Selectable2.OnCheckChangeListener<Integer>() {
            @Override
            public boolean onCheckChanged(Selectable2<Integer> sender, boolean isChecked, boolean checkFromUser) {
                if (listener != null) {
                    listener.onCheckChanged(sender, isChecked, checkFromUser);
                }
                // selectedId is set before unchecking the others, so an item whose
                // setChecked(false) calls back into this stub no longer matches it and its uncheck
                // is accepted; items sharing the selected id would be re-checked instead.
                if (isChecked) {
                    // set selected id
                    selectedId = sender.getId();
                    for (Selectable2 tb : tbs) {
                        //uncheck other buttons
                        if (tb == sender) continue;
                        tb.setChecked(false);
                    }
                    notifyListeners(selectedId, checkFromUser);
                    return true;
                } else {
                    // actually can't uncheck
                    if (selectedId == sender.getId()) {
                        //revert check change
                        sender.setChecked(true);
                        // Re-checking plus false refuses the uncheck of the selected item;
                        // unchecking any other item is accepted.
                        return false;
                    } else {
                        //safe to uncheck
                        return true;
                    }
                }
            }
        };
        //listen on button changes
        for (Selectable2<Integer> tb : tbs) {
            tb.setOnCheckChangeListener(stub);
        }
    }

    //MARK: Notification

    /**
     * @param selectedId selected value
     */
    public void setSelectedId(@NonNull int selectedId) {
        // Assigned before the loop for the same reason as in the stub; an id matching no item
        // unchecks every item but is still stored and returned.
        this.selectedId = selectedId;
        for (final Selectable2<Integer> item : items) {
            boolean b = ObjectUtils.equalsSafe(item.getId(), selectedId);
            item.setChecked(b);
        }
    }

    @NonNull
    public int getSelectedId() {
        return selectedId;
    }

    public void addOnSelectedListener(@NonNull OnSelectedListener listener) {
        listeners.addListener(OnSelectedListener.class, listener);
    }

    private void notifyListeners(int selectedId, boolean checkFromUser) {
        // Called only from the stub after a check, carrying the item's checkFromUser flag
        // unchanged.
        for (final Object listener : listeners.getListeners(OnSelectedListener.class)) {
            ((OnSelectedListener) listener).onSelected(selectedId, checkFromUser);
        }
    }

    //MARK: Callback

    /**
     * local callback
     */
    public interface OnSelectedListener {
        void onSelected(int selectedId, boolean checkFromUser);
    }
}
