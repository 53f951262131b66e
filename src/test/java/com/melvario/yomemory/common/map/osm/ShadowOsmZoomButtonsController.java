package com.melvario.yomemory.common.map.osm;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Test shadow: Robolectric's ZoomButtonsController shadow builds no controls, so the calls that
 * osmdroid's MapView makes on them after its constructor fail. These keep just the visibility,
 * so that the OSM map view can be built under Robolectric. Listed in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ShadowOsmZoomButtonsController extends ShadowZoomButtonsController {

    private boolean visible;

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
