/*
 * Binds one Position3D to the address_edit layout, showing its longitude/latitude and address
 * fields and turning taps into edits. Taps open a position-edit page, reverse geocoding, a
 * three-level region picker fed from DistrictData's static lists, city/district clearing, and text
 * dialogs for street and house number. Each edit handler re-reads the bound item through
 * getCurrentItem, mutates it, then notifies the AddressEditListener so the owner can update its
 * copy and rebind. The region picker relies on DistrictData's lists having been filled beforehand,
 * for example by DistrictData.load.
 */
package com.melvario.yomemory.common.map.address;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.FragmentFactory;
import com.melvario.yomemory.common.ui.ListPresenter;

import org.melvario.location.AddressInfo;
import org.melvario.location.Position3D;
import org.melvario.model.DrawableFactory;
import org.melvario.model.Message2;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.ActivityResultHandler;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;

public class AddressEditViewHolder<A extends ListPresenter<?, ?, ?>>
        extends ItemAdapter.ItemViewHolder<Position3D, A> {

    /**
     * One Gson instance is used both to send a position to the edit page and to parse the edited
     * position back.
     */
    private final Gson gson = new Gson();
    @NonNull
    private final Message2 title;
    @NonNull
    private final AddressEditListener listener;
    private final View latLngBox;
    private final TextView latLngText;
    private final View gpsToAddressBox;
    private final View regionBox;
    private final TextView provinceText;
    private final TextView cityText;
    private final TextView districtText;
    private final TextView streetText;
    private final View streetBox;
    private final TextView houseNumberText;
    private final View houseNumberBox;

    public AddressEditViewHolder(@NonNull Message2 title, @NonNull A owner,
                                 @NonNull ViewGroup container,
                                 @NonNull AddressEditListener listener) {
        super(owner, container, R.layout.address_edit);
        this.title = title;
        // The title is resolved once here, not on every bind.
        TextView t = (TextView) findView(itemView, R.id.address_edit_title);
        t.setText(DrawableFactory.resolve(this.title));
        this.listener = listener;
        latLngBox = findView(itemView, R.id.address_lat_lng_box);
        latLngText = (TextView) findView(itemView, R.id.address_lat_lng);
        gpsToAddressBox = findView(itemView, R.id.address_gps2address_box);

        regionBox = findView(itemView, R.id.address_region_box);
        provinceText = (TextView) findView(itemView, R.id.address_attribute_province);
        cityText = (TextView) findView(itemView, R.id.address_attribute_city);
        districtText = (TextView) findView(itemView, R.id.address_attribute_district);

        streetText = (TextView) findView(itemView, R.id.address_attribute_street);
        streetBox = findView(itemView, R.id.address_attribute_street_box);
        houseNumberText = (TextView) findView(itemView, R.id.address_attribute_houseNumber);
        houseNumberBox = findView(itemView, R.id.address_attribute_houseNumber_box);

        // Listeners are attached once. They look up the current item and controller when tapped,
        // so they stay correct across rebinds.
        bindClickListeners();
    }

    @Override
    protected boolean bindItemWithController(@NonNull Position3D item, @NonNull LayoutInflater inflater,
                                             @NonNull ModelHost controller, @NonNull ModelView modelView) {
        showLatLng(item);
        showAddress(item.getAddressDetail());
        return false;
    }

    private void showLatLng(@Nullable Position3D p) {
        // With no point, the whole lat/lng box is hidden, which also removes the tap target for
        // editLatLng.
        if (Position3D.isNull(p)) {
            latLngBox.setVisibility(View.GONE);
        } else {
            latLngBox.setVisibility(View.VISIBLE);
            // The format pattern receives longitude first, then latitude.
            latLngText.setText(regionBox.getContext().getString(
                    R.string.location_gps_pattern, p.getLongitude(), p.getLatitude()));
        }
    }

    private void showAddress(@Nullable AddressInfo address) {
        // A valid address fills all five fields. Otherwise they are blanked and a reverse-geocode
        // lookup starts on its own. When a result arrives, the listener rebinds the row with the
        // resolved address.
        if (AddressInfo.isValid(address)) {
            provinceText.setText(address.province);
            cityText.setText(address.city);
            districtText.setText(address.district);
            streetText.setText(address.street);
            houseNumberText.setText(address.houseNumber);
        } else {
            provinceText.setText(null);
            cityText.setText(null);
            districtText.setText(null);
            streetText.setText(null);
            houseNumberText.setText(null);
            pickGpsAddress();
        }
    }

    private void bindClickListeners() {
        latLngBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLatLng();
            }
        });
        gpsToAddressBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickGpsAddress();
            }
        });
        regionBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickRegion();
            }
        });
        cityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCity();
            }
        });
        districtText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDistrict();
            }
        });
        streetBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editStreet();
            }
        });
        houseNumberBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editHouseNumber();
            }
        });
    }

    /**
     * Opens the "position_edit" page with ACTION_EDIT, passing the position as JSON. The request
     * code is keyed by page name plus the position's hash, so the result is routed back to the
     * handler below.
     */
    private void editLatLng() {
        final FragmentController controller = (FragmentController) getController();
        if (controller == null) {
            return;
        }
        final Position3D position = getCurrentItem();
        if (position == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // String concatenation turns the int hash into the string the bundle key needs.
        bundle.putString("target", "" + position.hashCode());
        bundle.putString("position", gson.toJson(position));
        FragmentFactory.startPageWithAction(
                controller, "position_edit", bundle,
                Intent.ACTION_EDIT, controller.createRequestCode(
                        controller.getPageName() + ".GPS_EDIT_REQ." + position.hashCode(),
                        new ActivityResultHandler.MainResultHandler() {
                            @Override
                            protected void onValueSelected(@NonNull String newValue) {
                                // Malformed JSON from the edit page is swallowed, leaving both the
                                // position and the listener untouched.
                                try {
                                    Position3D p = gson.fromJson(newValue, Position3D.class);
                                    // Updates the position captured at tap time before telling the
                                    // listener, which copies the same point into the model.
                                    position.copyFrom(p);
                                    listener.onPositionChanged(p);
                                } catch (JsonSyntaxException ignored) {
                                }
                            }
                        }));
    }

    /**
     * Returns quietly without a controller or item. The address is applied only if ReverseGeocoder
     * calls back, which it does only on a successful lookup.
     */
    private void pickGpsAddress() {
        final FragmentController controller = (FragmentController) getController();
        if (controller == null) {
            return;
        }
        final Position3D position = getCurrentItem();
        if (position == null) {
            return;
        }
        new ReverseGeocoder().reverseGeocode(position, new ReverseGeocoder.GeocodeCallback() {
            @Override
            public void onAddressResolved(@NonNull String address, @NonNull AddressInfo addressInfo) {
                position.setAddress(address, addressInfo);
                listener.onAddressChanged(address, addressInfo);
            }
        });
    }

    private void pickRegion() {
        final FragmentController controller = (FragmentController) getController();
        if (controller == null) {
            return;
        }
        final Position3D position = getCurrentItem();
        if (position == null) {
            return;
        }
        final AddressInfo address = position.getAddressDetail();
        int provinceIndex, cityIndex, districtIndex;
        // AddressInfo.NULL is a sentinel compared by identity; with it, the picker opens at 0/0/0.
        // The index lookups also return 0 for unknown names. For example, a city missing from its
        // province's list opens that province's first city.
        provinceIndex = AddressInfo.NULL == address ? 0 : DistrictData.indexOfProvince(address.province);
        cityIndex = AddressInfo.NULL == address ? 0 : DistrictData.indexOfCity(provinceIndex, address.city);

        districtIndex = AddressInfo.NULL == address ? 0 :
                DistrictData.indexOfDistrict(provinceIndex, cityIndex, address.district);

        OptionsPickerView picker = new OptionsPickerView.Builder(
                controller.getContext(),
                new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int option1, int option2, int option3, View v) {
                        // The three options are indices into DistrictData's lists, turned back
                        // into names here.
                        String province, city, district;
                        province = DistrictData.getProvince(option1);
                        city = DistrictData.getCity(option1, option2);
                        district = DistrictData.getDistrict(option1, option2, option3);
                        // With no existing detail, a fresh three-field AddressInfo is built.
                        // Otherwise the area is replaced on top of the current detail through
                        // withArea.
                        AddressInfo newAddr = AddressInfo.NULL == address ?
                                new AddressInfo(province, city, district) :
                                address.withArea(province, city, district);
                        position.setAddress(null, newAddr);
                        listener.onRegionPicked(province, city, district);
                    }
                })
                .setSelectOptions(provinceIndex, cityIndex, districtIndex)
                .setCyclic(false, false, false)
                .setSubmitColor(controller.getContext().getResources().getColor(R.color.colorAccent))
                .setCancelColor(controller.getContext().getResources().getColor(R.color.colorAccent))
                .build();
        // Passing the nested lists links the wheels, so the city and district wheels follow the
        // selected province and city.
        picker.setPicker(DistrictData.provinces,
                DistrictData.cities,
                DistrictData.districts);
        picker.show();
    }

    private void clearCity() {
        // An empty city means nothing to clear, so no callback fires. Otherwise the district text
        // is blanked too, matching onClearCity in the listener.
        if (ObjectUtils.isEmpty(cityText.getText())) {
            return;
        }
        cityText.setText(null);
        districtText.setText(null);
        listener.onClearCity();
    }

    /**
     * Only the text view is blanked here; the stored detail is changed by the listener's
     * onClearDistrict.
     */
    private void clearDistrict() {
        if (ObjectUtils.isEmpty(districtText.getText())) {
            return;
        }
        districtText.setText(null);
        listener.onClearDistrict();
    }

    /**
     * Shows a text dialog prefilled with the current street, or empty when the detail is the NULL
     * sentinel. The request code is keyed by page name and position hash so the entered text
     * returns to this handler.
     */
    private void editStreet() {
        final FragmentController controller = (FragmentController) getController();
        if (controller == null) {
            return;
        }
        final Position3D position = getCurrentItem();
        if (position == null) {
            return;
        }
        final AddressInfo address = position.getAddressDetail();
        UiUtil.showTextInputDialog(
                controller, R.string.address_attribute_street,
                AddressInfo.NULL == address ? null : address.street,
                R.string.track_info_input_street_hint, -1,
                controller.createRequestCode(
                        controller.getPageName() + ".STREET_EDIT." + position.hashCode(),
                        new ActivityResultHandler.MainResultHandler() {
                            @Override
                            protected void onValueSelected(@NonNull String newValue) {
                                // Starts from a blank AddressInfo when there was no detail, so
                                // withStreet always has an object to build on. The address
                                // captured when the dialog opened is the base.
                                position.setAddress(null, (AddressInfo.NULL == address ?
                                        new AddressInfo(null, null, null) : address).withStreet(newValue));
                                listener.onStreetChanged(newValue);
                            }
                        }));
    }

    /**
     * Same flow as editStreet, applied to the house number with its own request-code key.
     */
    private void editHouseNumber() {
        final FragmentController controller = (FragmentController) getController();
        if (controller == null) {
            return;
        }
        final Position3D position = getCurrentItem();
        if (position == null) {
            return;
        }
        final AddressInfo address = position.getAddressDetail();
        UiUtil.showTextInputDialog(
                controller, R.string.address_attribute_houseNumber,
                AddressInfo.NULL == address ? null : address.houseNumber,
                R.string.track_info_input_housenumber_hint, -1,
                controller.createRequestCode(
                        controller.getPageName() + ".HOUSE_NUMBER_EDIT." + position.hashCode(),
                        new ActivityResultHandler.MainResultHandler() {
                            @Override
                            protected void onValueSelected(@NonNull String newValue) {
                                position.setAddress(null, (AddressInfo.NULL == address ?
                                        new AddressInfo(null, null, null) : address).withHouseNumber(newValue));
                                listener.onHouseNumberChanged(newValue);
                            }
                        }));
    }

    /**
     * Each method is called after the holder has already changed the bound position, so
     * implementations mirror the change into their own state and refresh.
     */
    public interface AddressEditListener {
        void onPositionChanged(@NonNull Position3D position);

        void onAddressChanged(String address, AddressInfo addressInfo);

        void onRegionPicked(String province, String city, String district);

        void onClearCity();

        void onClearDistrict();

        void onStreetChanged(String street);

        void onHouseNumberChanged(String houseNumber);
    }

}
