/*
 * Renders a BookFrontCoverInfo as a cover image, a tappable detail area and a description.
 * createView inflates the layout and keeps the three child views in fields. onModelEvent then
 * refreshes them from the model, so it must run after createView. Tapping the detail area asks the
 * owning BookFrontCoverPage to open the local page.
 */
package com.melvario.yomemory.common.book.ui.book.info;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;

import java.io.File;

import org.melvario.mvc.FragmentController;
import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.util.ObjectUtils;

public class BookHomeView extends FragmentView<BookFrontCoverInfo> {

    public BookHomeView(@NonNull FragmentController<BookFrontCoverInfo, ?> controller) {
        super(controller);
    }

    private ImageView coverImage;
    private View detailView;
    private TextView descView;

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup parent) {
        // The layout is inflated with a null parent, so the layout_* attributes on its root are
        // not applied.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.book_info_default_home, null);
        coverImage = (ImageView) findView(root, R.id.book_home_image);
        detailView = findView(root, R.id.book_home_detail);
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner is cast to BookFrontCoverPage. With no owner the tap does nothing.
                BookFrontCoverPage page = (BookFrontCoverPage) getOwner();
                if (page == null) {
                    return;
                }
                page.openLocalPage();
            }
        });
        descView = (TextView) findView(root, R.id.book_home_desc_view);

        return root;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        BookFrontCoverInfo model = getModel();
        // A null or empty path clears the image rather than building a Uri from a missing file.
        if (ObjectUtils.isEmpty(model.frontCoverFile)) {
            coverImage.setImageURI(null);
        } else {
            coverImage.setImageURI(Uri.fromFile(new File(model.frontCoverFile)));
        }

        String desc = model.getBookInfo().getDescription();
        // An empty description is hidden with GONE, so it takes no space in the layout.
        if (ObjectUtils.isEmpty(desc)) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setVisibility(View.VISIBLE);
            descView.setText(desc);
        }
    }

    @Override
    public void onDestroyView() {

    }
}
