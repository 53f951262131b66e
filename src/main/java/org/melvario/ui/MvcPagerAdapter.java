/*
 * Pager adapter whose pages come from a list of ControllerLauncher that createPages builds on
 * first use. Every accessor calls ensurePages first, so createPages runs once and its list is kept
 * for the adapter's lifetime. A page's fragment comes from its launcher's controller, its item id
 * from the hash of the launcher's model, and its title from DrawableFactory.resolve on the
 * launcher's arguments.
 */
package org.melvario.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

import org.melvario.mvc.FragmentController;
import org.melvario.model.DrawableFactory;

public abstract class MvcPagerAdapter extends FragmentPagerAdapter {

    private List<ControllerLauncher> pages;

    @NonNull
    private final WeakReference<Context> contextRef;

    public MvcPagerAdapter(@NonNull Context context, @NonNull FragmentManager fm) {
        super(fm);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public Fragment getItem(int position) {
        return getController(position);
    }

    public final FragmentController getController(int position) {
        ensurePages();
        return pages.get(position).getController();
    }

    @Override
    public final int getCount() {
        ensurePages();
        return pages.size();
    }

    /**
     * FragmentPagerAdapter builds fragment tags from this id, so pages whose models hash alike
     * share a tag.
     */
    @Override
    public long getItemId(int position) {
        ensurePages();
        return getPageItem(position).getModel().hashCode();
    }

    /**
     * Returns an empty title once the Context has been collected or when resolving throws. The
     * Context is only checked, never passed on.
     */
    public final String titleOf(int position) {
        ensurePages();
        Context ctx = contextRef.get();
        if (ctx == null) {
            return "";
        }
        try {
            return DrawableFactory.resolve(pages.get(position).getArguments());
        } catch (Exception ignore) {
            return "";
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleOf(position);
    }

    @NonNull
    protected final ControllerLauncher getPageItem(int position) {
        ensurePages();
        return pages.get(position);
    }

    private void ensurePages() {
        if (pages == null) {
            pages = createPages();
        }
    }

    @NonNull
    protected abstract List<ControllerLauncher> createPages();
}
