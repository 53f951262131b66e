/*
 * Fragment view for a track map page that inflates the day map layout, ignores every model event
 * and has nothing to release when its view is destroyed.
 */
package com.melvario.yomemory.common.book.ui.book.map;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

public class DayMapFragment extends FragmentView<TrackMapPage> {

    public DayMapFragment(@NonNull DayMapPage page) {
        super(page);
    }

    @SuppressWarnings("NullableProblems")
    @NonNull
    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        // Inflating with a null root means the layout's root layout parameters are not resolved
        // against a parent; the container argument is not used.
        return (ViewGroup) inflater.inflate(R.layout.day_map_fragment, null);
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
    }

    @Override
    public void onDestroyView() {
    }
}
