/*
 * Map drawer page for tag maps, bound to a TagMapModel subtype. It owns a TagPickFilter: a tag
 * change closes the drawer, a layer panel request refreshes the filter's pager, and the drawer is
 * always docked.
 */
package com.melvario.yomemory.common.book.ui.map.tag;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.ui.map.MapDrawerPage;
import com.melvario.yomemory.common.book.ui.map.PhotoLayerFilter;
import com.melvario.yomemory.common.book.ui.tag.node.TagPickFilter;

import org.melvario.model.DynamicObject;

public abstract class TagMapController<M extends TagMapModel>
        extends MapDrawerPage<DynamicObject, PhotoLayerFilter, M> {
    /**
     * Built with this controller as both of its first two arguments; onTagChanged closes the
     * drawer each time the picked tag changes.
     */
    protected final TagPickFilter<M> reloader = new TagPickFilter<M>(this, this, 5) {
        @Override
        protected void onTagChanged() {
            closeDrawer();
        }
    };

    public TagMapController(@NonNull TagMapPage<M, ?> page) {
        super(page);
    }

    @Override
    protected final void onLayerPanelRequested() {
        reloader.refreshPager();
    }

    @Override
    protected boolean shouldDockDrawer() {
        return true;
    }

}
