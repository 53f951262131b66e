/*
 * Shows one addon as a row with its name, an enable switch and an overview box. On bind, the
 * switch state comes from whether the addon reference holds any values: empty means off with no
 * overview text, and otherwise on with a summary built by TagUtils. Toggling the switch reports
 * the addon definition and new state to the AddonListener, and clicking the overview box reports
 * the addon reference. The holder only reports these events and changes no data itself.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.ui.ListPresenter;

import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;

/**
 * View holder for addon enable/disable item
 *
 * @param <A> presenter
 */
public class TagAddonEditHolder<A extends ListPresenter<?, ?, ?>>
        extends ItemAdapter.ItemViewHolder<AttrEditItem, A> {

    /**
     * callback for addon item actions
     */
    public interface AddonListener {

        /**
         * called when the overview box is clicked
         *
         * @param ref addon object
         */
        void onOverviewClick(@NonNull AddonObject ref);

        /**
         * on addon enable/disable toggled
         *
         * @param addon    addon definition
         * @param newState new enable state
         */
        void onAddonToggled(@NonNull BaseAddon addon, boolean newState);
    }

    /**
     * Receives both toggle and overview clicks for every item bound to this holder.
     */
    @NonNull
    private final AddonListener listener;

    private final View overviewBox;

    private final TextView titleView;

    private final TextView overviewText;

    /**
     * Passed to TagUtils when building the overview text.
     */
    @NonNull
    private final TagCache tag;

    private final SwitchCompat enableSwitch;

    /**
     * constructor
     *
     * @param presenter presenter
     * @param parent    root view
     * @param tag       tag cache
     * @param listener  addon listener
     */
    public TagAddonEditHolder(@NonNull final A presenter,
                              @NonNull final ViewGroup parent,
                              @NonNull final TagCache tag,
                              @NonNull final AddonListener listener)
    {
        super(presenter, parent, R.layout.tag_attr_edit_addon_item);
        this.tag = tag;
        this.listener = listener;
        titleView = (TextView) findView(itemView, R.id.tag_attr_edit_title);
        enableSwitch = (SwitchCompat) findView(itemView, R.id.tag_attr_edit_addon_enable);
        overviewBox = findView(itemView, R.id.tag_attr_edit_overview_box);
        overviewText = (TextView) findView(itemView, R.id.tag_attr_edit_overview);
    }

    @Override
    protected boolean bindItemWithController(@NonNull final AttrEditItem item, @NonNull final LayoutInflater inflater,
                               @NonNull final ModelHost host, @NonNull final ModelView modelView)
    {
        final BookDependentPage page = (BookDependentPage) modelView;
        titleView.setText(item.getAttr().getName());

        // Cleared before setChecked so that restoring the state of a reused row does not fire
        // onAddonToggled.
        enableSwitch.setOnCheckedChangeListener(null);

        // The addon counts as enabled when its reference holds at least one value.
        if (item.getAttrRef().getValues().isEmpty()) {
            enableSwitch.setChecked(false);
            overviewText.setText(null);
        } else {
            enableSwitch.setChecked(true);
            final String text =
                    TagUtils.buildAddonText(page.getBook(), itemView.getContext(), item.getAttrRef(), tag);
            overviewText.setText(text);
        }

        // Attached only after the state is set, so only later changes to the switch reach the
        // listener.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                listener.onAddonToggled(item.getAttrDefinition(), isChecked);
            }
        });

        // A new listener on each bind captures the item bound now.
        overviewBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onOverviewClick(item.getAttrRef());
            }
        });

        return false;
    }

}
