/*
 * Shows the address editor as a one-row recycler list whose only row is an AddressEditViewHolder
 * bound to the model's new position. PageAdapter builds that single item, the holder for it and
 * the floating container around it. The holder reports each edit through an EditCallback, which
 * writes the change into the same new-position object in the model and rebinds row 0. The model's
 * new position is shared state: the holder mutates it directly, and the callback updates it again
 * before refreshing.
 */
package com.melvario.yomemory.common.map.address;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;

import java.util.ArrayList;
import java.util.List;

import org.melvario.location.AddressInfo;
import org.melvario.location.GeoPoint3D;
import org.melvario.location.Position3D;
import org.melvario.model.Message2;
import org.melvario.ui.adapter.ItemAdapter;

public class AddressEditController extends RecyclerListController<Position3D, AddressEditModel> {
    public AddressEditController(@NonNull AddressEditPage page) {
        super(page);
    }

    @Override
    protected ItemAdapter createAdapter() {
        return newPageAdapter();
    }

    /**
     * createAdapter delegates here, so a subclass can swap in its own PageAdapter without
     * overriding createAdapter.
     */
    protected PageAdapter newPageAdapter() {
        return new PageAdapter(this);
    }

    /**
     * Every handler follows the same order: update getModel().getNewPosition(), then refresh().
     * Without the refresh, the row keeps showing the old values.
     */
    class EditCallback implements AddressEditViewHolder.AddressEditListener {

        @Override
        public void onPositionChanged(@NonNull Position3D position) {
            // Copies the edited point into the existing new-position object instead of replacing
            // it, so the item built in buildItems keeps pointing at the object the model owns.
            getModel().getNewPosition().copyFrom((GeoPoint3D) position);
            refresh();
        }

        @Override
        public void onAddressChanged(String address, AddressInfo addressInfo) {
            getModel().getNewPosition().setAddress(address, addressInfo);
            refresh();
        }

        @Override
        public void onRegionPicked(String province, String city, String district) {
            Position3D position = getModel().getNewPosition();
            // The free-text address is passed as null while the structured detail is rebuilt with
            // the picked area, so the stored detail carries the region change.
            position.setAddress(null, position.getAddressDetail().withArea(province, city, district));
            refresh();
        }

        @Override
        public void onClearCity() {
            Position3D position = getModel().getNewPosition();
            // Clearing the city also drops the district, because a district is only meaningful
            // under its city.
            position.setAddress(null, position.getAddressDetail().withCity(null).withDistrict(null));
            refresh();
        }

        @Override
        public void onClearDistrict() {
            Position3D position = getModel().getNewPosition();
            position.setAddress(null, position.getAddressDetail().withDistrict(null));
            refresh();
        }

        @Override
        public void onStreetChanged(String street) {
            Position3D position = getModel().getNewPosition();
            position.setAddress(null, position.getAddressDetail().withStreet(street));
            refresh();
        }

        @Override
        public void onHouseNumberChanged(String houseNumber) {
            Position3D position = getModel().getNewPosition();
            position.setAddress(null, position.getAddressDetail().withHouseNumber(houseNumber));
            refresh();
        }

        /**
         * buildItems produces exactly one item, so notifying index 0 rebinds the whole editor.
         */
        void refresh() {
            getOrCreateAdapter().notifyItemChanged(0);
        }
    }

    private class PageAdapter extends ListPresenter<Position3D, AddressEditModel, AddressEditController> {

        protected PageAdapter(@NonNull AddressEditController controller) {
            super(controller);
        }

        @Override
        @NonNull
        protected List<? extends MultiTypeAdapter.ViewTypeItem<Position3D>> buildItems(@NonNull AddressEditModel model) {
            List<MultiTypeAdapter.ViewTypeItem<Position3D>> items = new ArrayList<>();
            // The holder class is the view-type key; createHolder below builds the matching
            // address editor for it.
            items.add(new MultiTypeAdapter.ViewTypeItem<>(AddressEditViewHolder.class, model.getNewPosition()));
            return items;
        }

        @Override
        protected ItemAdapter.ItemViewHolder createHolder(@NonNull Class type, @NonNull AddressEditController controller,
                                                          @NonNull ViewGroup container, @NonNull ViewGroup.LayoutParams param) {
            // The type argument is not consulted. Each holder gets its own EditCallback, which
            // reads the controller's model when an edit arrives.
            return new AddressEditViewHolder<>(Message2.ofResId(R.string.location_attribute_address),
                    this, container, new EditCallback());
        }

        @Nullable
        @Override
        protected ViewGroup createContainer(@NonNull Class<? extends ItemAdapter.ItemViewHolder<Position3D, ?>> type
                , @NonNull AddressEditController controller, @NonNull LayoutInflater inflater) {
            // Inflated with no parent, so the root's layout attributes are not resolved against
            // any container here.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }
    }
}
