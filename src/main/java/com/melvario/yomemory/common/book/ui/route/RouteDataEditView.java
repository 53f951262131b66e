/*
 * Adds a split button to the GPS edit map view for loaded routes. The button is looked up after
 * the inherited view is built, and its taps go to the owning route edit page, which shows the
 * split confirmation. After every model event the button is shown or hidden from the model's run
 * mode and the index of the point being edited. The layout comes from route_data_edit_page.
 */
package com.melvario.yomemory.common.book.ui.route;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.ui.gps.GpsDataEditMapPage;
import com.melvario.yomemory.common.book.ui.gps.GpsDataEditMapView;
import com.melvario.yomemory.common.book.ui.gps.GpsDataEditModel;

import org.melvario.mvc.Model;

public class RouteDataEditView extends GpsDataEditMapView<GpsItem.LoadedRoute> {

    /**
     * Instantiates a new route edit map view.
     *
     * @param controller the controller
     */
    public RouteDataEditView(@NonNull final GpsDataEditMapPage controller) {
        super(controller);
    }

    /**
     * Set only in createView; onModelEvent dereferences it, so createView must have run before any
     * model event reaches this view.
     */
    private View splitButton;

    /**
     * {@inheritDoc}
     */
    @Override
    public ViewGroup createView(@NonNull final LayoutInflater inflater,
                                final ViewGroup container) {
        final ViewGroup body = super.createView(inflater, container);
        splitButton = body.findViewById(R.id.geo_data_edit_button_split);
        splitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner is cast to RouteDataEditMapPage; while no owner is attached the tap is
                // ignored.
                final RouteDataEditMapPage c = (RouteDataEditMapPage) RouteDataEditView.this.getOwner();
                if (null == c) {
                    return;
                }
                c.showSplitConfirm();
            }
        });
        return body;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        super.onModelEvent(event);
        GpsDataEditModel<GpsItem.LoadedRoute> m = (GpsDataEditModel) getModel();
        boolean showSplit = false;
        // splitting is offered for inner points while editing, and always while adding
        if (GpsDataEditModel.RunMode.EDIT == m.getRunMode()) {
            final int index = m.getEditIndex();
            // Only inner points qualify. With 5 route points, indexes 1 to 3 show the button,
            // while 0 and 4 (the ends) hide it.
            if (index > 0 && index < m.getGpsDataPlug().getData().length - 1) {
                showSplit = true;
            }
        } else if (GpsDataEditModel.RunMode.ADD == m.getRunMode()) {
            showSplit = true;
        }
        // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
        splitButton.setVisibility(showSplit ? View.VISIBLE : View.GONE);
    }

    /**
     * Gets the layout id.
     *
     * @return the layout id
     */
    @LayoutRes
    @Override
    protected int getLayoutId() {
        return R.layout.route_data_edit_page;
    }

}
