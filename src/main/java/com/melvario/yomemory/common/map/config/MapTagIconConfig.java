/*
 * Binds a two-choice picker for how tag icons are shown on the map: one newest icon, or a flipper
 * that cycles through three icons. The choice is kept in an app switch setting keyed by
 * MapConfig.multiBookIconNewest. Selecting a box writes that setting and posts a sticky ModeHolder
 * event with NEWEST or FLIPPER, so bus subscribers that register later still get the current mode.
 * The constructor builds the selection group, preselects a box from the setting and fills the
 * flipper. refreshSelection reads the setting again to move the highlight back in line with it.
 */
package com.melvario.yomemory.common.map.config;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.tag.node.FlipMode;
import com.melvario.yomemory.common.book.ui.tag.node.ModeHolder;
import com.melvario.yomemory.common.config.SwitchSetting;
import com.melvario.yomemory.common.map.MapConfig;

import org.simple.eventbus.EventBus;
import org.melvario.model.DrawableDescriptor;
import org.melvario.ui.SelectionGroup;
import org.melvario.ui.ViewBinder;

public class MapTagIconConfig implements SelectionGroup.OnSelectedListener {

    /*package*/  SelectionGroup tagIconGroup;

    public MapTagIconConfig(@NonNull final View view) {
        setupViews(view);
    }

    /**
     * Java runs field initializers before the constructor body, so this exists when setupViews
     * reads it. Each setChecked call also posts a sticky ModeHolder: true maps to NEWEST and false
     * to FLIPPER.
     */
    private final SwitchSetting.AppSwitchSetting observer = //
            new SwitchSetting.AppSwitchSetting(MapConfig.multiBookIconNewest) {
                @Override
                public void setChecked(final boolean checked) {
                    super.setChecked(checked);
                    EventBus.getDefault().postSticky(new ModeHolder(//
                            checked ? FlipMode.NEWEST : FlipMode.FLIPPER));
                }
            };

    /**
     * Called when a view has been clicked.
     *
     * @param id         The ID of the view that was clicked
     * @param isSelected {@code true} if this view should be active. {@code false} otherwise.
     */
    @Override
    public void onSelected(int id, boolean isSelected) {
        // Calls with isSelected false are ignored, so only a newly selected id changes the
        // setting.
        if (!isSelected) {
            return;
        }
        // Any id other than the newest box, such as the flipper box, stores false and posts
        // FLIPPER.
        observer.setChecked(id == R.id.map_icon_config_newest);
    }

    /**
     * Looks up both option boxes and wraps them in a SelectionGroup. Its binding specs swap three
     * things between the unselected and selected states: the shadow drawable, the text-box
     * background and the text color. It then preselects a box from the stored setting and fills in
     * the icons.
     */
    private void setupViews(//
            @NonNull final View itemView) {
        final View newestView = itemView.findViewById(R.id.map_icon_config_newest);
        final View flipperView = itemView.findViewById(R.id.map_icon_config_flipper);
        //noinspection ConstantConditions
        tagIconGroup = SelectionGroup.createFromBindings(new ViewBinder.BindingSpec[]{//
                        new ViewBinder.BindingSpec.DrawableSpec(R.id.map_tag_icon_config_box, //
                                DrawableDescriptor.fromResource(R.drawable.bg_rect_shadow), //
                                DrawableDescriptor.fromResource(R.drawable.bg_rect_shadow_selected)), //
                        new ViewBinder.BindingSpec.BackgroundColorSpec(R.id.map_tag_icon_config_text_box, //
                                0, R.color.colorAccent), //
                        new ViewBinder.BindingSpec.TextColorSpec(R.id.map_tag_icon_config_text, //
                                0, R.color.color_white), //
                }, R.id.map_tag_icon_config_box, null, flipperView, newestView);
        tagIconGroup.addOnSelectedListener(this);
        // A checked setting selects the newest box; an unchecked one selects the flipper box.
        tagIconGroup.setSelectedId(observer.isChecked() ? //
                R.id.map_icon_config_newest : R.id.map_icon_config_flipper);

        // One inflater is reused for all three flipper icons.
        final LayoutInflater from = LayoutInflater.from(itemView.getContext());

        ((ImageView) newestView.findViewById(R.id.map_tag_icon_config_icon)).setImageResource(R.drawable.tag_icon_v3);


        // The flipper box's icon slot is a ViewFlipper that gets one ImageView per drawable, in
        // v1, v2, v3 order, while the newest box shows only v3.
        final ViewFlipper multiViewFlipper = ((ViewFlipper) flipperView.findViewById(R.id.map_tag_icon_config_icon));
        for (@DrawableRes int resId : new int[]{//
                R.drawable.tag_icon_v1, //
                R.drawable.tag_icon_v2,//
                R.drawable.tag_icon_v3//
        }) {
            // Inflated with a null parent, so the layout root's own layout params are dropped and
            // addView gives the child the flipper's default params.
            final ImageView icon = //
                    (ImageView) from.inflate(R.layout.common_jump_icon_view, null);
            icon.setImageResource(resId);
            multiViewFlipper.addView(icon);
        }
    }

    /**
     * Moves the highlight to match the stored setting if it changed elsewhere; MapUiConfigView
     * calls this on every model event.
     */
    public void refreshSelection() {
        int id = observer.isChecked() ? R.id.map_icon_config_newest : R.id.map_icon_config_flipper;
        tagIconGroup.setSelectedId(id);
    }
}
