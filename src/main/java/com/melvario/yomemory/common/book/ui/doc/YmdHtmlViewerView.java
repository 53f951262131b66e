/*
 * Inflates the day viewer layout for YmdHtmlViewerPage and otherwise stays static: it ignores
 * model events and does nothing when its view is destroyed.
 */
package com.melvario.yomemory.common.book.ui.doc;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvario.yomemory.R;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

public class YmdHtmlViewerView extends FragmentView<DocModel> {
    YmdHtmlViewerView(@NonNull YmdHtmlViewerPage page) {
        super(page);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        return (ViewGroup) inflater.inflate(R.layout.day_viewer_fragment,
                null);

    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {

    }

    @Override
    public void onDestroyView() {

    }
}
