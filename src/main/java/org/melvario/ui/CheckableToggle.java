/*
 * Keeps one boolean checked state in sync between a clickable view, an optional CompoundButton and
 * a list of StateBinding callbacks. A click on the view flips the state through setChecked. When a
 * checkbox is present, the checkbox's change listener records the state, runs the bindings and
 * reports to the OnCheckChangeListener. Without a checkbox, setChecked runs the bindings itself.
 * The integer state set through setState is what getId returns, and it is 0 until set.
 */
package org.melvario.ui;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

public class CheckableToggle implements Selectable2 {

    private final List<StateBinding<? extends View, Boolean>> stateChangeListeners =
            new ArrayList<>();

    private int state;
    
    @Nullable
    private OnCheckChangeListener stateListener;
    
    private boolean clickEnabled = true;
    
    private boolean checked = false;
    final boolean lockOnCheck;
    
    private final View view;
    final CompoundButton checkBox;

    @Override
    public Object getId() {
        return getState();
    }

    public CheckableToggle(boolean lockOnCheck, View view, CompoundButton checkBox, StateBinding<? extends View, Boolean>... listeners) {
        this.lockOnCheck = lockOnCheck;
        this.view = view;
        this.checkBox = checkBox;
        // Null entries in the varargs are skipped, so notifyListeners never meets a null binding.
        for (StateBinding<? extends View, Boolean> binding : listeners) {
            if (binding != null) {
                stateChangeListeners.add(binding);
            }
        }
        // With a null view no click handler is installed, so only the checkbox or a direct
        // setChecked call can change the state.
        if (this.view != null) {
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clickEnabled) {
                        return;
                    }
                    // 不允许手动取消时，已选中则忽略点击
                    if (lockOnCheck && isChecked()) {
                        return;
                    }
                    boolean newState = !isChecked();
                    setChecked(newState);
                    // After setChecked the checkbox already holds newState. CompoundButton
                    // notifies only on a real change, so this call fires no second checkbox
                    // callback.
                    if (checkBox != null) {
                        checkBox.setChecked(newState);
                    }
                    if (stateListener != null) {
                        stateListener.onCheckChanged(CheckableToggle.this, newState, v.isPressed());
                    }
                }
            });
        }
        if (this.checkBox != null) {
            this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
                    if (!clickEnabled) {
                        return;
                    }
                    // This runs for taps on the checkbox and for setChecked calls that change it,
                    // so with a checkbox this is the only place checked and the bindings are
                    // updated; isPressed tells the listener whether a touch caused the change.
                    checked = newState;
                    notifyListeners(newState);
                    if (stateListener != null) {
                        stateListener.onCheckChanged(CheckableToggle.this, newState, buttonView.isPressed());
                    }
                }
            });
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean newState) {
        this.checked = newState;
        if (checkBox != null) {
            checkBox.setChecked(newState);
        } else {
            notifyListeners(newState);
        }
    }

    private void notifyListeners(boolean selected) {
        for (StateBinding<? extends View, Boolean> binding : stateChangeListeners) {
            binding.apply(selected);
        }
    }

    @Override
    public void setOnCheckChangeListener(@Nullable OnCheckChangeListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * The visibility is applied to both the view and the checkBox.
     */
    @Override
    public void setVisibility(int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
        if (checkBox != null) {
            checkBox.setVisibility(visibility);
        }
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
