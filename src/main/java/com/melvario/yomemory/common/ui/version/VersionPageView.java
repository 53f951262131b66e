/*
 * Shows the VersionModel's new version in five text fields. Taps on the code, name and description
 * fields become calls on the owning VersionPage, which opens the matching input dialog. createView
 * must run first, because it caches the TextViews that every model event then refills from
 * scratch.
 */
package com.melvario.yomemory.common.ui.version;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.AddonInfo;

import java.lang.ref.WeakReference;

import org.melvario.mvc.FragmentView;
import org.melvario.mvc.Model;
import org.melvario.g.time.IsoTimeFormats;

public class VersionPageView extends FragmentView<VersionModel> {

    private TextView snText;
    private TextView timeText;
    private TextView codeText;
    private TextView nameText;
    private TextView descText;
    /**
     * One shared listener serves all three editable fields and tells them apart by view id.
     */
    private FieldClickListener clickListener = new FieldClickListener(this);

    public VersionPageView(@NonNull VersionPage controller) {
        super(controller);
    }

    @Override
    public ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.version_edit_page, null);
        snText = (TextView) rootView.findViewById(R.id.version_sn);
        timeText = (TextView) rootView.findViewById(R.id.version_time);
        codeText = (TextView) rootView.findViewById(R.id.version_code);
        nameText = (TextView) rootView.findViewById(R.id.version_name);
        descText = (TextView) rootView.findViewById(R.id.version_desc);
        return rootView;
    }

    @Override
    public void onModelEvent(Model.BaseEvent event) {
        // Every event, whatever its kind, redraws all fields from the model's new version, so no
        // field can fall behind an edit.
        final AddonInfo newVersion = getModel().getNewVersion();
        snText.setText(String.valueOf(newVersion.getSerialNumber()));
        codeText.setText(newVersion.getCode());
        // Listeners are reattached on each event; setting the same instance again has no further
        // effect.
        codeText.setOnClickListener(clickListener);
        nameText.setText(newVersion.getName());
        nameText.setOnClickListener(clickListener);
        descText.setText(newVersion.getDescription());
        descText.setOnClickListener(clickListener);
        timeText.setText(IsoTimeFormats.formatByFlags(newVersion.getTime(), true, true));
    }

    @Override
    public void onDestroyView() {

    }

    private static class FieldClickListener implements View.OnClickListener {

        /**
         * Held weakly, so a click that arrives after the view has been collected finds null and
         * does nothing.
         */
        private final WeakReference<VersionPageView> viewRef;

        FieldClickListener(@NonNull VersionPageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onClick(View v) {
            final VersionPageView view = viewRef.get();
            if (null == view) {
                return;
            }
            // The owning page may already be gone, in which case the click is dropped.
            final VersionPage page = (VersionPage) view.getOwner();
            if (null == page) {
                return;
            }
            // Only the three editable ids map to dialogs. The serial number and time fields get no
            // listener, and any other id falls through unhandled.
            switch (v.getId()) {
                case R.id.version_code:
                    page.releaseView();
                    break;
                case R.id.version_name:
                    page.scheduleEvent();
                    break;
                case R.id.version_desc:
                    page.showDescDialog();
                    break;
            }
        }
    }
}
