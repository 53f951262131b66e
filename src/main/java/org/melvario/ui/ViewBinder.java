/*
 * Builds CheckableToggle instances from views in a layout and creates StateBinding objects that
 * restyle a view for a Boolean checked state. The builders look up a RadioButton and a CheckBox by
 * id, show the one matching isRadio and hide the other. build additionally attaches a label view
 * and bindings. BindingSpec objects name a child view id and two values, and toBinding turns them
 * into TextColor, BackgroundColor or Drawable bindings keyed by Boolean.TRUE and Boolean.FALSE.
 */
package org.melvario.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.melvario.model.DrawableDescriptor;

/**
 * available binding types: TextColor, BgColor, drawable
 * <p/>
 */
public class ViewBinder {
    public static CheckableToggle fromRadioButton(RadioButton button) {
        // Radio mode with no label view; the button alone is the toggle.
        return new CheckableToggle(true, null, button);
    }

    @NonNull
    public static CheckableToggle fromRadioOrCheckBox(@NonNull View view, boolean isRadio, int resIdRadio, int resIdBox) {
        CompoundButton toggle;
        // An id of 0 skips the lookup, so that control counts as absent; a found view of another
        // type fails the cast with ClassCastException.
        RadioButton r = resIdRadio == 0 ? null : (RadioButton) view.findViewById(resIdRadio);
        CheckBox c = resIdBox == 0 ? null : (CheckBox) view.findViewById(resIdBox);
        // The chosen control must exist, otherwise IllegalArgumentException; the other one, if
        // found, is set GONE so only one shows.
        if (isRadio) {
            if (r == null) {
                throw new IllegalArgumentException("cannot find radio button");
            }
            toggle = r;
            r.setVisibility(View.VISIBLE);
            if (c != null) {
                c.setVisibility(View.GONE);
            }
        } else {
            if (c == null) {
                throw new IllegalArgumentException("cannot find check view");
            }
            toggle = c;
            c.setVisibility(View.VISIBLE);
            if (r != null) {
                r.setVisibility(View.GONE);
            }
        }
        return new CheckableToggle(isRadio, null, toggle);
    }

    @NonNull
    public static CheckableToggle fromBindings(@NonNull View view, int labelResId,
                                               @NonNull StateBinding<? extends View, Boolean>... binding) {
        // Both control ids are 0, so no button is found and the toggle rests on the label view
        // alone. Example: fromBindings(row, 0, b) throws "cannot find radio button".
        return build(view, true, labelResId, 0, 0, binding);
    }

    /**
     * Build CheckableToggle by the view group and the resource ids
     */
    @NonNull
    public static CheckableToggle build(@NonNull View view, boolean isRadio, int labelResId,
                                        int resIdRadio, int resIdBox,
                                        StateBinding<? extends View, Boolean>... binding) {
        final CompoundButton cb;
        final RadioButton r = resIdRadio == 0 ? null : (RadioButton) view.findViewById(resIdRadio);
        final CheckBox c = resIdBox == 0 ? null : (CheckBox) view.findViewById(resIdBox);
        // Unlike fromRadioOrCheckBox, a missing control is tolerated when labelResId is non-zero;
        // the toggle then wraps a null button plus the label. Example: isRadio true, resIdRadio 0,
        // labelResId 5 builds a label-only toggle.
        if (isRadio) {
            cb = r;
            if (cb == null) {
                if (labelResId == 0) {
                    throw new IllegalArgumentException("cannot find radio button");
                }
            } else {
                r.setVisibility(View.VISIBLE);
            }
            if (c != null) {
                c.setVisibility(View.GONE);
            }
        } else {
            cb = c;
            if (cb == null) {
                if (labelResId == 0) {
                    throw new IllegalArgumentException("cannot find check view");
                }
            } else {
                c.setVisibility(View.VISIBLE);
            }
            if (r != null) {
                r.setVisibility(View.GONE);
            }
        }
        // findViewById also returns view itself when its own id equals labelResId; a label id with
        // no match passes null.
        return new CheckableToggle(isRadio, labelResId == 0 ? null : view.findViewById(labelResId), cb, binding);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static StateBinding<? extends View, Boolean> toBinding(@NonNull View toggle, @NonNull BindingSpec bindingSpec) {
        // Dispatches on the concrete spec subclass; the three are disjoint, so check order does
        // not matter, and any other type gives null.
        if (BindingSpec.TextColorSpec.class.isInstance(bindingSpec)) {
            return toTextColorBinding(toggle, (BindingSpec.TextColorSpec) bindingSpec);
        }
        if (BindingSpec.BackgroundColorSpec.class.isInstance(bindingSpec)) {
            return toBackgroundColorBinding(toggle, (BindingSpec.BackgroundColorSpec) bindingSpec);
        }
        if (BindingSpec.DrawableSpec.class.isInstance(bindingSpec)) {
            return toDrawableBinding(toggle, (BindingSpec.DrawableSpec) bindingSpec);
        }
        return null;
    }

    public static StateBinding<? extends View, Boolean> toTextColorBinding(@NonNull View toggle,
                                                                           @NonNull BindingSpec.TextColorSpec bindingSpec) {
        return createTextColorBinding(toggle, bindingSpec.resId, bindingSpec.onValue, bindingSpec.offValue);
    }

    public static StateBinding<? extends View, Boolean> createTextColorBinding(@NonNull View toggle,
                                                                               int resId,
                                                                               Integer onColor,
                                                                               Integer offColor) {
        // resId must name a TextView under toggle: another view type fails the cast, and no match
        // fails when the binding reads its current text color.
        Map<Boolean, Integer> map = new HashMap<>();
        map.put(Boolean.FALSE, onColor);
        map.put(Boolean.TRUE, offColor);
        return new StateBinding.TextColorBinding<>((TextView) toggle.findViewById(resId), map);
    }

    public static StateBinding<? extends View, Boolean> toDrawableBinding(@NonNull View toggle,
                                                                          @NonNull BindingSpec.DrawableSpec bindingSpec) {
        return createDrawableBinding(toggle, bindingSpec.resId, bindingSpec.onValue, bindingSpec.offValue);
    }

    public static StateBinding<? extends View, Boolean> createDrawableBinding(@NonNull View toggle,
                                                                              int resId,
                                                                              @Nullable DrawableDescriptor falseIcon,
                                                                              @Nullable DrawableDescriptor trueIcon) {
        // falseIcon applies while unchecked and trueIcon while checked; a null icon clears the
        // background in that state.
        Map<Boolean, DrawableDescriptor> map = new HashMap<>();
        map.put(Boolean.FALSE, falseIcon);
        map.put(Boolean.TRUE, trueIcon);
        return new StateBinding.DrawableBinding<>(toggle.findViewById(resId), map);
    }

    public static StateBinding<? extends View, Boolean> toBackgroundColorBinding(@NonNull View toggle,
                                                                                 @NonNull BindingSpec.BackgroundColorSpec bindingSpec) {
        return createBackgroundColorBinding(toggle, bindingSpec.resId, bindingSpec.onValue, bindingSpec.offValue);
    }

    public static StateBinding<? extends View, Boolean> createBackgroundColorBinding(@NonNull View toggle,
                                                                                     int resId,
                                                                                     Integer falseColor,
                                                                                     Integer trueColor) {
        // Colors are resource ids; null or 0 falls back to the view's original ColorDrawable
        // color, or to transparent.
        Map<Boolean, Integer> map = new HashMap<>();
        map.put(Boolean.FALSE, falseColor);
        map.put(Boolean.TRUE, trueColor);
        return new StateBinding.BackgroundColorBinding<>(toggle.findViewById(resId), map);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class BindingSpec<T> {
        /**
         * Id of the child view, looked up under the toggle view, that the binding restyles.
         */
        final int resId;
        @NonNull
        final T onValue;
        @NonNull
        final T offValue;

        private BindingSpec(int resId, T onValue, T offValue) {
            this.resId = resId;
            this.onValue = onValue;
            this.offValue = offValue;
        }

        public static class TextColorSpec extends BindingSpec<Integer> {
            public TextColorSpec(int resId,
                                 Integer onValue,
                                 Integer offValue) {
                super(resId, onValue, offValue);
            }
        }

        public static class BackgroundColorSpec extends BindingSpec<Integer> {
            public BackgroundColorSpec(int resId,
                                       Integer onValue,
                                       Integer offValue) {
                super(resId, onValue, offValue);
            }
        }

        public static class DrawableSpec extends BindingSpec<DrawableDescriptor> {
            public DrawableSpec(int resId,
                                DrawableDescriptor onValue,
                                DrawableDescriptor offValue) {
                super(resId, onValue, offValue);
            }
        }
    }
}
