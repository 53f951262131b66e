/*
 * Shows a photo's time and description. createView inflates the layout and keeps its two text
 * views, and each model event refills them from the PhotoModel's current photo.
 */
package com.melvario.yomemory.common.book.ui.photo.viewer;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.ui.photo.PhotoModel;

import org.melvario.g.time.IsoTimeFormats;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;

public class PhotoBasicInfoView extends FragmentView<PhotoModel> {

    private TextView timeView;
    private TextView descView;

    PhotoBasicInfoView(PhotoBasicViewerPage page) {
        super(page);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated with no parent, so the root's XML layout parameters are not
        // applied here; the caller attaches the returned view.
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.photo_basicinfo_viewer_fragment, null);
        timeView = (TextView) view.findViewById(R.id.photo_detail_BasicInfo_time);
        descView = (TextView) view.findViewById(R.id.photo_detail_BasicInfo_desc);
        return view;
    }

    @Override
    public void onModelEvent(Model.BaseEvent e) {
        // Every event type causes a full refresh. createView must already have run, because the
        // two text views are only set there.
        final PhotoBookItem bookItem = getModel().getPhoto();
        timeView.setText(IsoTimeFormats.formatByFlags(bookItem.getSource().getTime(), true, true));
        descView.setText(bookItem.getDescription());
    }

    @Override
    public void onDestroyView() {
        // nothing to release
    }

}
