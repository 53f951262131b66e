/*
 * Binds a view to a rule that restyles it for a state value: apply(state) looks the state up in a
 * map and sets a text color, a background color or a background drawable. The color bindings
 * capture the view's current color at construction and return to it for states mapped to null or
 * 0. The drawable binding clears the background instead.
 */
package org.melvario.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.melvario.model.DrawableDescriptor;

/**
 * 绑定组件状态与视图属性
 */
public abstract class StateBinding<V, S> {
    private final V view;

    public StateBinding(V view) {
        this.view = view;
    }

    public final V getView() {
        return view;
    }

    /**
     * Bind current state/value with view
     *
     * @param state current associated state
     */
    public abstract void apply(S state);

    public static class TextColorBinding<S> extends StateBinding<TextView, S> {
        final int defaultColor;
        final Map<S, Integer> colorsByState;

        public TextColorBinding(TextView view, Map<S, Integer> colorsByState) {
            super(view);
            defaultColor = view.getCurrentTextColor();
            this.colorsByState = colorsByState;
        }

        @Override
        public void apply(S state) {
            TextView view = getView();
            Integer color = colorsByState.get(state);
            // Map values are color resource ids resolved through Resources.getColor. Example: map
            // {true: a color id}, apply(false) finds null and restores the original text color.
            if (color == null || color == 0) {
                view.setTextColor(defaultColor);
            } else {
                view.setTextColor(view.getContext().getResources().getColor(color));
            }
        }
    }

    public static class BackgroundColorBinding<S> extends StateBinding<View, S> {
        final int defaultColor;
        final Map<S, Integer> colorsByState;

        public BackgroundColorBinding(View view, Map<S, Integer> colorsByState) {
            super(view);
            Drawable background = view.getBackground();
            // A ColorDrawable background supplies the default color; any other background, or
            // none, gives 0, so falling back paints the view transparent in place of its original
            // drawable.
            if (ColorDrawable.class.isInstance(background)) {
                defaultColor = ((ColorDrawable) background).getColor();
            } else {
                defaultColor = 0;
            }
            this.colorsByState = colorsByState;
        }

        @Override
        public void apply(S state) {
            View view = getView();
            Integer color = colorsByState.get(state);
            if (color == null || color == 0) {
                view.setBackgroundColor(defaultColor);
            } else {
                view.setBackgroundColor(view.getContext().getResources().getColor(color));
            }
        }
    }

    public static class DrawableBinding<S> extends StateBinding<View, S> {
        final Map<S, DrawableDescriptor> drawablesByState;

        public DrawableBinding(View view, Map<S, DrawableDescriptor> drawablesByState) {
            super(view);
            this.drawablesByState = drawablesByState;
        }

        @Override
        public void apply(S state) {
            View view = getView();
            DrawableDescriptor drawable = drawablesByState.get(state);
            // A missing entry removes the background rather than restoring the original one.
            if (drawable == null) {
                view.setBackground(null);
            } else {
                MediaBinder.setBackgroundImage(view, drawable,
                        0, 0);
            }
        }
    }
}
