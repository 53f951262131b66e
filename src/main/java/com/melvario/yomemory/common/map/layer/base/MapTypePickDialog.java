/*
 * Dialog that lets the user choose a base map layer from a list and saves it as the map setting.
 * The initial value comes from MapConfig's layer config; readArguments marks its key in the shared
 * PickState and may attach a book, then setupList hands that state to a MapLayerAdapter. On
 * confirm the chosen type is written back to MapConfig and the old and new keys are sent to the
 * target fragment.
 */
package com.melvario.yomemory.common.map.layer.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.map.MapConfig;
import com.melvario.yomemory.common.ui.pick.PickController;
import com.melvario.yomemory.common.ui.pick.PickItem;
import com.melvario.yomemory.common.ui.pick.PickSelection;

import java.util.ArrayList;

import org.melvario.mvc.Named;
import org.melvario.ui.UiUtil;
import org.melvario.ui.dialog.EditDialog;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * Base Map Type Picker Dialog
 */
public class MapTypePickDialog extends EditDialog
        implements PickController<String, MapTypePickDialog.PickState>, PickItem, Named {

    /**
     * Selection shared with the adapter through PickController; it holds layer keys, not
     * MapLayerType values.
     */
    @NonNull
    final PickState state;
    private MapLayerAdapter adapter;

    public MapTypePickDialog() {
        this.state = new PickState();
    }

    @NonNull
    @Override
    protected Object readValue(final Bundle savedInstanceState) {
        return defaultType(savedInstanceState);
    }

    @Override
    public PickSelection getPickSelection() {
        return getPickState();
    }

    @NonNull
    @Override
    protected Object collectValue() {
        return getSelectedType();
    }

    @NonNull
    protected MapLayerType defaultType(final Bundle savedInstanceState) {
        return MapConfig.getLayerConfig().getMapType();
    }

    @NonNull
    protected MapLayerType getSelectedType() {
        // An empty selection falls back to the registry default and records its key, so later
        // calls and the adapter see the same choice.
        if (state.getSelected().isEmpty()) {
            MapLayerType type = MapLayerRegistry.getInstance().findType(null);
            state.setSelected(type.getKey(), true);
            return type;
        }
        // Only the first selected key is used; a key the registry no longer offers resolves to its
        // default type.
        return MapLayerRegistry.getInstance().findType(String.valueOf(state.getSelected().toArray()[0]));
    }

    @Override
    protected void readArguments() {
        // After the base call the value is cast to MapLayerType, as readValue supplies one, and
        // its key becomes the initial selection before the optional book is loaded.
        super.readArguments();

        //set pick
        state.setSelected(((MapLayerType) getValue()).getKey(), true);

        //set book
        try {
            final Bundle args = getArguments();
            if (args == null) return;
            // A missing "book" argument or an id of 0 leaves state.book null; a failure while
            // opening the book is logged and likewise leaves it null.
            final long bookId = args.getLong("book", 0);
            if (0 == bookId) return;
            state.book = BookFactory.openBookContext(bookId).getBook();
        } catch (Exception e) {
            LogUtil.error(getName(), "load book param failed", e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        //read args
        readArguments();
        //dialog
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getTitle())
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        submitResult();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        notifyCancelled();
                    }
                });
        // readArguments must have run before setupList, since the adapter takes state.book and the
        // selection when it is created.
        RecyclerView listView = (RecyclerView) LayoutInflater.from(getActivity())
                .inflate(R.layout.common_list_view, null);
        setupList(listView);
        dialogBuilder.setView(listView);
        return dialogBuilder.create();
    }

    private void setupList(@NonNull final RecyclerView layer) {
        adapter = new MapLayerAdapter(this, this, state.book, layer);
        layer.setAdapter(adapter);
    }

    @Override
    public Activity provideActivity() {
        FragmentActivity act = getActivity();
        // Returns null once the activity is gone, so callers must handle null.
        return UiUtil.isActivityAlive(act) ? act : null;
    }

    public PickState getPickState() {
        return state;
    }


    // -- submit result - event
    @Override
    protected void submitResult() {
        //save value
        notifyChanged();
        //send back value
        final Fragment tf = getTargetFragment();
        // Saving happens before this check, so without a target fragment the choice is still
        // stored but nothing is reported.
        if (tf == null) return;
        Intent screenData = new Intent();
        screenData.putExtra("old_value", ((MapLayerType) getValue()).getKey());
        screenData.putExtra("new_value", getSelectedType().getKey());
        // RESULT_FIRST_USER signals an unchanged choice and RESULT_OK a changed one; for example,
        // switching from AMAP_NORMAL to AMAP_SATELLITE sends keys ending "/1" and "/2" with
        // RESULT_OK.
        tf.onActivityResult(getTargetRequestCode(), ObjectUtils.equalsSafe(getValue(), getSelectedType()) ?
                Activity.RESULT_FIRST_USER : Activity.RESULT_OK, screenData);
    }

    @Override
    public void notifyChanged() {
        MapConfig.getLayerConfig().setMapType(getSelectedType());
    }

    // -- activity result
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request codes 1 and 2 only refresh the list, which needs the adapter created in
        // onCreateDialog; any other result closes the dialog.
        if (1 == requestCode) {
            adapter.notifyDataSetChanged();
            return;
        }
        if (2 == requestCode) {
            adapter.notifyDataSetChanged();
            return;
        }

        this.dismiss();
    }

    @NonNull
    @Override
    public String getName() {
        return "MapTypePickDialog";
    }

    static class PickState extends PickSelection.PickSelectionImpl<String> {
        /**
         * Stays null unless readArguments loaded a book.
         */
        Book book = null;

        public PickState() {
            super(true, new ArrayList<String>());
        }
    }
}
