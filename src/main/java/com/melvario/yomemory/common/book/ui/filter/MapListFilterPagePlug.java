/*
 * Filter presenter for the list-style map filter: it always uses the list layout and passes all
 * view lists straight to the tag filter base, with no book row and no error tip.
 */
package com.melvario.yomemory.common.book.ui.filter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.PageBase;
import com.melvario.yomemory.common.book.ui.tag.node.TagFilterBase;

import java.util.List;

import org.melvario.mvc.FragmentView;

public abstract class MapListFilterPagePlug<M extends PageBase & PickSource<?>>
        extends PickPresenterBase<M> {

    public MapListFilterPagePlug(
            @NonNull FragmentView<M> container, @NonNull TagFilterBase<M> base) {
        super(container, base);
    }

    @Override
    public FilterLayoutSpec getRenderer() {
        // Zero is given for the always-show box id, so this layout supplies no always-show
        // container.
        return new FilterLayoutSpec(R.layout.map_filter_with_list,
                R.id.map_filter_scroll_hide_box, 0,
                R.id.map_filter_list);
    }

    @Override
    public void showPicker(
            @NonNull Activity activity,
            @NonNull List<View> scrollBox,
            @NonNull List<View> alwaysShow,
            View holder) {
        base.attach(activity, scrollBox, alwaysShow, holder);
    }
}
