/*
 * Base activity that owns a ViewRegistry tied to itself, names itself by its simple class name,
 * and offers lookups for its content layout and an optional toolbar.
 */
package org.melvario.app;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.melvario.mvc.Named;

public abstract class YoActivity extends AppCompatActivity
        implements ViewRegistryHolder, Named {

    private final ViewRegistry viewRegistry = new ViewRegistry(this);

    @NonNull
    @Override
    public final String getName() {
        return getClass().getSimpleName();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and removes every registered view whose class has a handler,
        // notifying those handlers.
        viewRegistry.removeAll();
    }

    @Override
    public final ViewRegistry getViewRegistry() {
        return viewRegistry;
    }

    public View getContentView() {
        View contentView = getWindow().getDecorView()
                .findViewById(android.R.id.content);
        // android.R.id.content is the frame that holds the layout set with setContentView, so its
        // first child is that layout; getChildAt yields null when the frame is empty, and a view
        // that is not a group is returned as is.
        if (ViewGroup.class.isInstance(contentView)) {
            ViewGroup contentGroup = (ViewGroup) contentView;
            contentView = contentGroup.getChildAt(0);
        }
        return contentView;
    }

    public void setToolbarVisible(boolean visible) {
        // getToolbar returns null unless a subclass overrides it, so by default this does nothing;
        // GONE also frees the toolbar's layout space.
        Toolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Nullable
    public Toolbar getToolbar() {
        return null;
    }
}
