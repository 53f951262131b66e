/*
 * Keeps a toolbar menu item's icon in step with a value supplied by the subclass, which also
 * provides the toolbar and the value-to-icon mapping. bindMenuIcon can be called repeatedly and
 * always sets the menu icon. While a debugger is attached, it also installs an image action view
 * once, then fades in a new image only when the value differs from the view's tag.
 */
package com.melvario.yomemory.common.util;

import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.melvario.yomemory.R;

import org.melvario.model.DrawableDescriptor;
import org.melvario.ui.MediaBinder;
import org.melvario.util.ObjectUtils;

public abstract class ToolbarMenuBinder<V> {
    private final int menuItemId;
    private final Toolbar.OnMenuItemClickListener clickListener;
    /**
     * Created lazily on the first bind with a debugger attached, and reused afterwards.
     */
    private ImageView iconView;

    protected ToolbarMenuBinder(int menuItemId, @NonNull Toolbar.OnMenuItemClickListener clickListener) {
        this.menuItemId = menuItemId;
        this.clickListener = clickListener;
    }

    protected abstract DrawableDescriptor toDescriptor(@NonNull V t);

    public void bindMenuIcon() {
        final Toolbar toolbar = getToolbar();
        // Returns quietly when there is no toolbar yet or its menu lacks the item, so callers may
        // bind before the menu is inflated.
        if (null == toolbar) {
            return;
        }
        final Menu menu = toolbar.getMenu();
        final MenuItem menuItem = menu.findItem(menuItemId);
        if (null == menuItem) {
            return;
        }
        final V value = getValue();
        final DrawableDescriptor icon = toDescriptor(value);
        // normal menu config
        MediaBinder.setMenuIcon(toolbar.getContext(), menuItem, icon, 0);
        // the custom action view is only used while a debugger is attached
        if (Debug.isDebuggerConnected()) {
            if (null == iconView) {
                final View view = LayoutInflater.from(toolbar.getContext())
                        .inflate(R.layout.common_menu_icon, null);
                menuItem.setActionView(view);
                iconView = (ImageView) view.findViewById(R.id.common_menu_icon);
                // An action view takes the taps instead of the menu item, so clicks are forwarded
                // to clickListener together with the item.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onMenuItemClick(menuItem);
                    }
                });
                MediaBinder.setImage(iconView, icon, 0);
            } else if (!ObjectUtils.equalsSafe(iconView.getTag(), value)) {
                iconView.setTag(value);
                MediaBinder.fadeInImage(iconView, icon);
            }
        }
    }

    @Nullable
    protected abstract Toolbar getToolbar();

    @NonNull
    protected abstract V getValue();
}
