/*
 * Fragment view for the map-style book home: it shows the cover image and a box of map entries
 * whose visibility follows the model's flags. Each entry carries its action code as a view tag.
 * One inner listener passes that tag to the owning BookHomeMapPage's dispatchAction.
 */
package com.melvario.yomemory.common.book.ui.book.home;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvario.yomemory.R;

import java.io.File;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public class BookHomeMapView extends FragmentView<BookHomeMapModel> {
    private final BookHomeMapClickListener clickListener;
    private       ImageView                coverView;
    private       View                     detailView;
    private       View                     mapBoxView;
    private View dayMapView;
    private View tagMapView;
    private View photoMapView;
    private View nearbyView;

    public BookHomeMapView(@NonNull FragmentController<BookHomeMapModel, ?> controller) {
        super(controller);
        // The listener is an inner class, so at click time it reaches the owner through this view.
        this.clickListener = new BookHomeMapClickListener();
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.book_home, null);
        this.coverView = (ImageView) findView(view, R.id.book_home_image);
        this.detailView = findView(view, R.id.book_home_detail);
        // The detail view has no tag, so a click on it sends null to dispatchAction.
        this.detailView.setOnClickListener(this.clickListener);
        // Starts invisible, and model events do not change it.
        this.detailView.setVisibility(View.INVISIBLE);
        this.mapBoxView = findView(view, R.id.book_home_map_box);
        // Stays hidden until a model event reports GPS data.
        this.mapBoxView.setVisibility(View.GONE);
        this.dayMapView = findView(view, R.id.book_home_day_map);
        this.dayMapView.setTag(BookHomeMapModel.DAY_MAP);
        this.dayMapView.setOnClickListener(this.clickListener);
        this.tagMapView = findView(view, R.id.book_home_tag_map);
        this.tagMapView.setTag(BookHomeMapModel.TAG_MAP);
        this.tagMapView.setOnClickListener(this.clickListener);
        this.photoMapView = findView(view, R.id.book_home_photo_map);
        this.photoMapView.setTag(BookHomeMapModel.PHOTO_MAP);
        this.photoMapView.setOnClickListener(this.clickListener);
        this.nearbyView = findView(view, R.id.book_home_nearby);
        this.nearbyView.setTag(BookHomeMapModel.NEARBY);
        this.nearbyView.setOnClickListener(this.clickListener);
        return view;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        BookHomeMapModel model = this.getModel();
        // A null or empty path clears the image.
        if (ObjectUtils.isEmpty((CharSequence) model.frontCoverFile)) {
            this.coverView.setImageURI(null);
        } else {
            this.coverView.setImageURI(Uri.fromFile(new File(model.frontCoverFile)));
        }
        if (model.existGps) {
            this.mapBoxView.setVisibility(View.VISIBLE);
            // The day map entry also needs the tour diary flag; without GPS its own visibility is
            // left as it is, since the whole box is hidden.
            this.dayMapView.setVisibility(model.existTourDairy ? View.VISIBLE : View.GONE);
        } else {
            this.mapBoxView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
    }

    private class BookHomeMapClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            BookHomeMapPage page = (BookHomeMapPage) BookHomeMapView.this.getOwner();
            if (page == null) {
                return;
            }
            page.dispatchAction(v.getTag());
        }
    }
}
