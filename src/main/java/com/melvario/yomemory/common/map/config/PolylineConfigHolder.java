/*
 * Holds the views of one line-style row (a color swatch, a dashed label and a width label) and
 * fills them from a color, a width and a dashed flag.
 */
package com.melvario.yomemory.common.map.config;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.melvario.yomemory.R;

public class PolylineConfigHolder {
    @NonNull
    public final View view;
    public final View colorView;
    public final TextView dashedText;
    public final TextView widthText;

    public PolylineConfigHolder(@NonNull final View itemView) {
        view = itemView;
        // Lookups happen once here and bindStyle reuses them on every refresh, so the row layout
        // must contain all three ids.
        colorView = itemView.findViewById(R.id.map_polyline_config_color);
        dashedText = (TextView) itemView.findViewById(R.id.map_polyline_config_dashed);
        widthText = (TextView) itemView.findViewById(R.id.map_polyline_config_width);
    }

    /**
     * Color fills the swatch background; dashed picks one of two labels; the width text shows the
     * width.
     */
    public void bindStyle(int color, int width, boolean dashed) {
        dashedText.setText(dashed ? R.string.map_polyline_config_dashed_true
                : R.string.map_polyline_config_dashed_false);
        colorView.setBackgroundColor(color);
        // The width is formatted into map_polyline_width; a width of 4 gives that string with 4
        // filled in.
        widthText.setText(view.getContext().getString(R.string.map_polyline_width, width));
    }
}
