/*
 * Shows a photo's date, time and description in three text views and sends a tap on each one to
 * the owning PhotoBasicEditorPage, which opens the matching dialog. createView inflates the layout
 * and keeps the three views in fields. onModelEvent later fills them from the model, so createView
 * must run before it. Both the date and the time come from one timestamp on the photo's source
 * location.
 */
package com.melvario.yomemory.common.book.ui.photo.editor;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.photo.PhotoModel;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.g.time.IsoTimeFormats;
import com.melvario.yomemory.common.book.PhotoBookItem;

/**
 * View to edit photo basic-info (time, desc etc)
 */
@SuppressWarnings("AnonymousInnerClassMayBeStatic")
public class BasicInfoEditorView extends FragmentView<PhotoModel.PlugPhotoEditorModel> {

    /**
     * These fields are set in createView and rewritten on every model event. They stay null until
     * the layout has been inflated.
     */
    private TextView dateView;
    private TextView timeView;
    private TextView descView;

    /**
     * The owner must be a PhotoBasicEditorPage, because both createView and onModelEvent cast it
     * to that type.
     */
    BasicInfoEditorView(final PhotoBasicEditorPage controller) {
        super(controller);
    }

    @Override
    public ViewGroup createView(@NonNull final LayoutInflater inflater,
                                 final ViewGroup container) {

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.photo_basicinfo_editor_fragment, null);

        dateView = (TextView) rootView.findViewById(R.id.photo_detail_BasicInfo_date);
        timeView = (TextView) rootView.findViewById(R.id.photo_detail_BasicInfo_time);
        descView = (TextView) rootView.findViewById(R.id.photo_detail_BasicInfo_desc);
        // Tap listeners are attached only when an owner exists. With a null owner the fields still
        // display, but taps do nothing.
        final PhotoBasicEditorPage page = (PhotoBasicEditorPage) getOwner();
        if (null != page) {
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    page.pickDate();
                }
            });
            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    page.pickTime();
                }
            });
            descView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    page.editDesc();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        final PhotoBasicEditorPage page = (PhotoBasicEditorPage) getOwner();
        // Returns before touching the views if the owner is gone. Otherwise it expects createView
        // to have set the text views.
        if (null == page) {
            return;
        }
        final PhotoModel model = getModel();
        final PhotoBookItem photo = model.getPhoto();
        // The date and time fields show the same timestamp and differ only in the format flags.
        // Changing it through either picker therefore changes what both fields display.
        final long time = model.getPhoto().getSource().getTime();
        dateView.setText(IsoTimeFormats.formatByFlags(time, true, false));
        timeView.setText(IsoTimeFormats.formatByFlags(time, false, true));
        descView.setText(photo.getDescription());
    }

    /**
     * Nothing is released here, so the text view fields keep their references after the view is
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        // do nothing
    }
}
