/*
 * Presents the basic-info edit list for a GPS item as four rows built from the state model: begin
 * name, end name, begin address and end address. Name rows are text attribute editors whose values
 * are checked by the owning page's address editor. Address rows forward each picker change, tagged
 * begin or end, to that same editor. Every model event is also passed up to the owner through
 * onBasicInfoChanged. The owner is read from getOwner() and cast at each use; when it is null, no
 * rows are built and the callbacks return without acting.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.GpsTable;
import com.melvario.yomemory.common.book.ui.attr.edit.BaseAttrEditItem;
import com.melvario.yomemory.common.book.ui.attr.edit.TextAttrEditHolder;
import com.melvario.yomemory.common.book.ui.jump.JumpButtonItem;
import com.melvario.yomemory.common.map.address.AddressEditViewHolder;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.AttributeSpec;
import org.melvario.model.Message2;
import org.melvario.model.ValueType;
import org.melvario.location.AddressInfo;
import org.melvario.location.Position3D;
import org.melvario.mvc.Flagged;
import org.melvario.mvc.Model;

/**
 * Abstract GPS object page editor presenter
 *
 * @param <T> GPS item which is edited
 * @param <M> state model type
 */
public abstract class GpsObjEditPresenter<T extends GpsItem,
        M extends GpsObjEditState<T> & GpsStoreProvider & Flagged>
        extends RecyclerListController<Object, M> {

    /**
     * Label for the begin-name attribute; subclasses supply it for their item type.
     */
    @NonNull
    protected abstract String getBeginLabel();

    protected abstract String getEndLabel();

    /**
     * The owner given here is what later casts of getOwner() to GpsObjBasicInfoEditPage depend on.
     */
    protected GpsObjEditPresenter(@NonNull GpsObjBasicInfoEditPage<T, M, ?> owner) {
        super(owner);
    }

    /**
     * Position 2 is the begin-address row in the order buildItems adds rows, so changing that
     * order means changing these indices.
     */
    protected void refreshBeginAddress() {
        getOrCreateAdapter().notifyItemChanged(2);
    }

    /**
     * Position 3 is the end-address row, the last of the four rows.
     */
    protected void refreshEndAddress() {
        getOrCreateAdapter().notifyItemChanged(3);
    }

    /**
     * Lets the base controller handle the event first, then tells the owning page that its basic
     * info changed.
     */
    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        super.onModelEvent(event);
        @SuppressWarnings("unchecked")
        final GpsObjBasicInfoEditPage<T, M, ?> owner = (GpsObjBasicInfoEditPage<T, M, ?>) getOwner();
        if (null != owner) {
            owner.onBasicInfoChanged();
        }
    }

    protected void onDataChanged() {

    }

    @Override
    protected org.melvario.ui.adapter.ItemAdapter createAdapter() {
        // Delegates to createMultiTypeAdapter so subclasses override a single method that has the
        // generic adapter type.
        return createMultiTypeAdapter();
    }

    /**
     * Create adapter with a most generic type
     *
     * @return adapter
     */
    protected MultiTypeAdapter<Object, ? extends RecyclerListController<Object, M>> createMultiTypeAdapter() {
        // Default adapter is the inner factory that builds the four edit rows; subclasses may
        // return a different MultiTypeAdapter.
        return new EditItemFactory(this);
    }

    /**
     * Maps row classes to view holders and builds the row list from the state model.
     */
    private class EditItemFactory extends ListPresenter<Object, M, GpsObjEditPresenter<T, M>> {
        protected EditItemFactory(@NonNull final GpsObjEditPresenter<T, M> presenter) {
            super(presenter);
        }

        @Override
        protected org.melvario.ui.adapter.ItemAdapter.ItemViewHolder createHolder(
                @NonNull final Class viewClass, @NonNull final GpsObjEditPresenter<T, M> c,
                @NonNull final ViewGroup p, @NonNull final ViewGroup.LayoutParams lp) {
            // Row classes are compared by identity; a class not listed here yields null.
            if (BeginNameItem.class == viewClass) return new BeginNameItem(this, p);
            if (EndNameItem.class == viewClass) return new EndNameItem(this, p);
            if (BeginAddressItem.class == viewClass) return new BeginAddressItem(this, p);
            if (EndAddressItem.class == viewClass) return new EndAddressItem(this, p);
            if (JumpButtonItem.class == viewClass) return new JumpButtonItem(this, p);
            return null;
        }

        @Override
        @NonNull
        protected List<? extends MultiTypeAdapter.ViewTypeItem<Object>> buildItems(
                @NonNull final M state) {
            final List<MultiTypeAdapter.ViewTypeItem<Object>> items = new ArrayList<>();

            @SuppressWarnings("unchecked")
            final GpsObjBasicInfoEditPage<T, M, ?> owner =
                    (GpsObjBasicInfoEditPage<T, M, ?>) GpsObjEditPresenter.this.getOwner();

            // With no owner the list stays empty, since the name attributes need the owner's edit
            // table.
            if (null == owner) return items;

            // This add order fixes the positions used by refreshBeginAddress and
            // refreshEndAddress.
            items.add(new MultiTypeAdapter.ViewTypeItem<Object>
                    (BeginNameItem.class, createBeginNameAttr(owner)));
            items.add(new MultiTypeAdapter.ViewTypeItem<Object>(
                    EndNameItem.class, createEndNameAttr(owner)));
            // Address rows carry the target's begin and end locations straight from the state.
            items.add(new MultiTypeAdapter.ViewTypeItem<Object>(BeginAddressItem.class,
                    state.getTargetInfo().getBeginLocation()));
            items.add(new MultiTypeAdapter.ViewTypeItem<Object>(EndAddressItem.class,
                    state.getTargetInfo().getEndLocation()));
            return items;
        }

        @Nullable
        @Override
        protected ViewGroup createContainer(
                @NonNull final Class<? extends org.melvario.ui.adapter.ItemAdapter.ItemViewHolder<Object, ?>> viewClass,
                @NonNull final GpsObjEditPresenter<T, M> presenter,
                @NonNull final LayoutInflater inflater) {
            // Every row is wrapped in the common float box layout, inflated without a parent.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }
    }

    /**
     * Builds the begin-name attribute from the edit table's begin column, using the target's name
     * as both the spec value and the current value.
     */
    private BaseAttrEditItem createBeginNameAttr(@NonNull final GpsObjBasicInfoEditPage<T, M, ?> owner) {
        final GpsTable table = owner.getEditSource().getTable();
        // The spec is keyed by the GPS service code; unlike the end spec it passes false rather
        // than true right after the value type, "1" rather than "0" as the first bound, and 1
        // rather than 2 as the last argument.
        return new BaseAttrEditItem(new AttributeSpec(getModel().getGpsService().getCode(),
                table.getBeginColumn().name, getBeginLabel(), ValueType.TEXT.getCode(), false, true,
                getModel().getTargetInfo().getName(), "1", "100", null, null, 1),
                getModel().getTargetInfo().getName());
    }

    /**
     * Builds the end-name attribute from the edit table's end column; its value comes from the
     * target's description rather than its name.
     */
    private BaseAttrEditItem createEndNameAttr(@NonNull final GpsObjBasicInfoEditPage<T, M, ?> owner) {
        final GpsTable table = owner.getEditSource().getTable();
        return new BaseAttrEditItem(new AttributeSpec(getModel().getGpsService().getCode(),
                table.getEndColumn().name, getEndLabel(), ValueType.TEXT.getCode(), true, true,
                getModel().getTargetInfo().getDesc(), "0", "100", null, null, 2),
                getModel().getTargetInfo().getDesc());
    }

    /**
     * Begin-name row: validated by the address editor and, unlike the end-name row, also checked
     * for duplicates through the owner.
     */
    private class BeginNameItem extends TextAttrEditHolder<EditItemFactory> {
        protected BeginNameItem(@NonNull final EditItemFactory itemFactory,
                                @NonNull final ViewGroup p) {
            // The validator looks up the owner on each call, so it follows the page's current
            // state rather than the state at construction.
            super(itemFactory, p, new ValueValidator() {
                @Nullable
                @Override
                public String validate(final int pos, final String value) {
                    @SuppressWarnings("unchecked")
                    final GpsObjBasicInfoEditPage<T, M, ?> owner =
                            (GpsObjBasicInfoEditPage<T, M, ?>) GpsObjEditPresenter.this.getOwner();
                    // Without an owner the validator returns null and never consults the editor.
                    if (null == owner) return null;
                    return owner.getAddressEditor().validateBeginName(value);
                }
            });
        }

        /**
         * Sends a new begin name to the owner's checkDuplicateTag and returns its result; without
         * an owner it returns null.
         */
        @Nullable
        @Override
        protected String checkDuplicate(@NonNull final BaseAttrEditItem attr,
                                        @NonNull final String newVal) {
            @SuppressWarnings("unchecked")
            final GpsObjBasicInfoEditPage<T, M, ?> owner =
                    (GpsObjBasicInfoEditPage<T, M, ?>) GpsObjEditPresenter.this.getOwner();
            if (null == owner) return null;
            return owner.checkDuplicateTag(newVal);
        }
    }

    /**
     * End-name row: validated only by the address editor, with no duplicate check.
     */
    private class EndNameItem extends TextAttrEditHolder<EditItemFactory> {
        protected EndNameItem(@NonNull final EditItemFactory itemFactory,
                              @NonNull final ViewGroup p) {
            super(itemFactory, p, new ValueValidator() {
                @Nullable
                @Override
                public String validate(final int pos, final String value) {
                    @SuppressWarnings("unchecked")
                    final GpsObjBasicInfoEditPage<T, M, ?> owner =
                            (GpsObjBasicInfoEditPage<T, M, ?>) GpsObjEditPresenter.this.getOwner();
                    if (null == owner) return null;
                    return owner.getAddressEditor().validateEndName(value);
                }
            });
        }
    }

    /**
     * Relays address picker events to the owner's address editor, tagging each with whether it
     * concerns the begin or the end address.
     */
    class AddressPickerListener implements AddressEditViewHolder.AddressEditListener {
        final boolean isBegin;

        AddressPickerListener(final boolean beginInfo) {
            this.isBegin = beginInfo;
        }

        /**
         * Every callback has the same shape: look up the owner, return when it is null, otherwise
         * call the matching editor setter with isBegin.
         */
        @Override
        public void onPositionChanged(@NonNull final Position3D position) {
            @SuppressWarnings("unchecked")
            final GpsObjBasicInfoEditPage<T, M, ?> owner =
                    (GpsObjBasicInfoEditPage<T, M, ?>) getOwner();
            if (null == owner) return;
            owner.getAddressEditor().setPosition(isBegin, position);
        }

        @Override
        public void onRegionPicked(final String province, final String city,
                                   final String district) {
            @SuppressWarnings("unchecked")
            final GpsObjBasicInfoEditPage<T, M, ?> owner =
                    (GpsObjBasicInfoEditPage<T, M, ?>) getOwner();
            if (null == owner) return;
            owner.getAddressEditor().setRegion(isBegin, province, city, district);
        }

        /**
         * The house argument is not forwarded; only the AddressInfo reaches the editor.
         */
        @Override
        public void onAddressChanged(final String house, final AddressInfo address) {
            @SuppressWarnings("unchecked")
            final GpsObjBasicInfoEditPage<T, M, ?> owner =
                    (GpsObjBasicInfoEditPage<T, M, ?>) getOwner();
            if (null == owner) return;
            owner.getAddressEditor().setAddress(isBegin, address);
        }

        /**
         * Clearing passes null as the new city for this side.
         */
        @Override
        public void onClearCity() {
            @SuppressWarnings("unchecked")
            final GpsObjBasicInfoEditPage<T, M, ?> owner =
                    (GpsObjBasicInfoEditPage<T, M, ?>) getOwner();
            if (null == owner) return;
            owner.getAddressEditor().setCity(isBegin, null);
        }

        @Override
        public void onClearDistrict() {
            @SuppressWarnings("unchecked")
            final GpsObjBasicInfoEditPage<T, M, ?> owner =
                    (GpsObjBasicInfoEditPage<T, M, ?>) getOwner();
            if (null == owner) return;
            owner.getAddressEditor().setDistrict(isBegin, null);
        }

        @Override
        public void onStreetChanged(final String street) {
            @SuppressWarnings("unchecked")
            final GpsObjBasicInfoEditPage<T, M, ?> owner =
                    (GpsObjBasicInfoEditPage<T, M, ?>) getOwner();
            if (null == owner) return;
            owner.getAddressEditor().setStreet(isBegin, street);
        }

        @Override
        public void onHouseNumberChanged(final String houseNumber) {
            @SuppressWarnings("unchecked")
            final GpsObjBasicInfoEditPage<T, M, ?> owner =
                    (GpsObjBasicInfoEditPage<T, M, ?>) getOwner();
            if (null == owner) return;
            owner.getAddressEditor().setHouseNumber(isBegin, houseNumber);
        }
    }

    /**
     * Begin-address row, titled with the begin-address string and wired to a listener whose
     * isBegin is true.
     */
    private class BeginAddressItem extends AddressEditViewHolder<EditItemFactory> {
        public BeginAddressItem(@NonNull final EditItemFactory itemFactory,
                                @NonNull final ViewGroup p) {
            super(Message2.ofResId(R.string.track_info_begin_address), itemFactory,
                    p, new AddressPickerListener(true));
        }
    }

    /**
     * End-address row, the same as the begin row except that its listener's isBegin is false.
     */
    private class EndAddressItem extends AddressEditViewHolder<EditItemFactory> {
        public EndAddressItem(@NonNull final EditItemFactory itemFactory,
                              @NonNull final ViewGroup p) {
            super(Message2.ofResId(R.string.track_info_end_address), itemFactory,
                    p, new AddressPickerListener(false));
        }
    }
}
