/*
 * Shows editable begin and end names for a GPS item, plus two address panels, and keeps them in
 * step with a GpsAddressEditModel. Each edit in a name field is written into the model by a
 * TextWatcher. onModelEvent copies both names back from the model and fills each panel once the
 * model reports that address as got. Tapping any address part in a panel copies its text into the
 * matching name, through both the model and the field. createView must run before onModelEvent or
 * the name setters, because it assigns every view field they use.
 */
package com.melvario.yomemory.common.book.ui.gps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;

import org.melvario.location.AddressInfo;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.ui.KeyboardUtils;

/**
 * GPS info page
 */
public class GpsNameEditView extends FragmentView<GpsAddressEditModel> {
    /**
     * Name fields; their watchers make them the source of the model's names while the user types.
     */
    private TextView beginNameView;
    private TextView endNameView;

    /**
     * Status lines show a querying message until the model has the address, then a naming hint.
     */
    private TextView beginStatusView;
    private TextView endStatusView;

    /**
     * Address panels for the start and end positions; the flag each one is built with decides
     * which name a tap updates.
     */
    private AddressPanel beginAddressPanel;
    private AddressPanel endAddressPanel;

    public GpsNameEditView(@NonNull FragmentController<GpsAddressEditModel, ?> controller) {
        super(controller);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater i, final ViewGroup container) {
        // Inflated without a parent view; the container argument is not used.
        final ViewGroup v = (ViewGroup) i.inflate(R.layout.gps_name_edit, null);
        beginNameView = (TextView) v.findViewById(R.id.gps_name_edit_begin_name);
        // Only afterTextChanged acts, so the model receives the complete text after each edit,
        // including changes made through setText.
        beginNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                getModel().setBeginName(s.toString());
            }
        });

        endNameView = (TextView) v.findViewById(R.id.gps_name_edit_end_name);
        endNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                getModel().setEndName(s.toString());
            }
        });
        // Handles the soft keyboard action on the end name field.
        endNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent event) {
                // Action id 6 hides the keyboard and consumes the event; any other id returns
                // false so default handling still runs.
                if (6 == actionId) {
                    KeyboardUtils.hideKeyboard(endNameView);
                    return true;
                }
                return false;
            }
        });

        // Each panel is given the included address layout and looks up its own five fields inside
        // it.
        beginAddressPanel = new AddressPanel(true, v.findViewById(R.id.gps_name_edit_begin_address));
        endAddressPanel = new AddressPanel(false, v.findViewById(R.id.gps_name_edit_end_address));

        beginStatusView = (TextView) findView(v, R.id.gps_name_edit_begin_status);
        endStatusView = (TextView) findView(v, R.id.gps_name_edit_end_status);

        return v;
    }

    /**
     * Writes the model first and then the field; setText then fires the watcher, which stores the
     * same string in the model again.
     */
    void setBeginName(@NonNull final String name) {
        getModel().setBeginName(name);
        beginNameView.setText(name);
    }

    void setEndName(@NonNull final String name) {
        getModel().setEndName(name);
        endNameView.setText(name);
    }

    /**
     * Refreshes every part from the model whatever the event is; setting the name fields re-fires
     * their watchers, which write the same values back.
     */
    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final GpsAddressEditModel model = getModel();
        beginNameView.setText(model.getBeginName());
        endNameView.setText(model.getEndName());

        // Until an address is got, only the status text changes and the panel keeps what it showed
        // before.
        if (!model.beginAddressGot) {
            beginStatusView.setText(R.string.gps_name_edit_query_address);
        } else {
            beginStatusView.setText(R.string.gps_name_edit_begin_name_hint);
            // A null address detail clears all five panel fields.
            beginAddressPanel.setAddress(model.beginPosition.getAddressDetail());
        }

        if (!model.endAddressGot) {
            endStatusView.setText(R.string.gps_name_edit_query_address);
        } else {
            endStatusView.setText(R.string.gps_name_edit_end_name_hint);
            endAddressPanel.setAddress(model.endPosition.getAddressDetail());
        }
    }

    @Override
    public void onDestroyView() {

    }

    /**
     * Wraps one included address layout: five clickable text views for province, city, district,
     * street and house number.
     */
    private class AddressPanel {
        final View view;
        final boolean isBegin;

        private final TextView provinceView;
        private final TextView cityView;
        private final TextView districtView;
        private final TextView streetView;
        private final TextView houseNumberView;


        /**
         * clickListener is set by a field initializer, which runs before this constructor body, so
         * it is already non-null here even though it is declared further down.
         */
        private AddressPanel(final boolean isBegin, final View view) {
            this.isBegin = isBegin;
            this.view = view;
            provinceView = (TextView) view.findViewById(R.id.address_attribute_province);
            provinceView.setOnClickListener(clickListener);
            cityView = (TextView) view.findViewById(R.id.address_attribute_city);
            cityView.setOnClickListener(clickListener);
            districtView = (TextView) view.findViewById(R.id.address_attribute_district);
            districtView.setOnClickListener(clickListener);
            streetView = (TextView) view.findViewById(R.id.address_attribute_street);
            streetView.setOnClickListener(clickListener);
            houseNumberView = (TextView) view.findViewById(R.id.address_attribute_houseNumber);
            houseNumberView.setOnClickListener(clickListener);
        }

        public void setAddress(@Nullable final AddressInfo address) {
            if (null == address) {
                provinceView.setText(null);
                cityView.setText(null);
                districtView.setText(null);
                streetView.setText(null);
                houseNumberView.setText(null);
            } else {
                provinceView.setText(address.province);
                cityView.setText(address.city);
                districtView.setText(address.district);
                streetView.setText(address.street);
                houseNumberView.setText(address.houseNumber);
            }
        }

        /**
         * Reads isBegin at click time; for example, tapping the city view in the begin panel
         * passes its current text to setBeginName, which updates both the model and the begin name
         * field.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (isBegin)
                    setBeginName(((TextView) v).getText().toString());
                else
                    setEndName(((TextView) v).getText().toString());
            }
        };
    }

}
