/*
 * Dialog that lets the user pick one value of a book's enum class and returns it as an enum URL.
 * readArguments resolves the enum class from the "type" and "book" arguments and the preselected
 * item from "old_value". It then builds an EnumPickModel, whose map from item URL to item drives a
 * radio-button list through OptionAdapter and OptionHolder. On confirm, submitResult sends the
 * first selected URL to the target fragment under "new_value". Bad arguments dismiss the dialog
 * and leave the model null.
 */
package com.melvario.yomemory.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.ui.pick.PickAdapter;
import com.melvario.yomemory.common.ui.pick.PickController;
import com.melvario.yomemory.common.ui.pick.PickItem;
import com.melvario.yomemory.common.ui.pick.PickSelection;
import com.melvario.yomemory.common.ui.pick.PickViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.melvario.model.BidirectionalLinkedMap;
import org.melvario.model.EnumClass;
import org.melvario.model.EnumItem;
import org.melvario.ui.Selectable2;
import org.melvario.ui.ViewBinder;
import org.melvario.ui.dialog.EditDialog;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class EnumPickDialog extends EditDialog implements PickController<String, EnumPickDialog.EnumPickModel>, PickItem<String, EnumPickDialog.EnumPickModel> {

    /**
     * Created in setupList, which runs only after a model has been built.
     */
    private OptionAdapter adapter;
    /**
     * Stays null when the arguments fail validation; onCreateDialog checks it before building any
     * view.
     */
    private EnumPickModel model;

    public EnumPickDialog() {
    }

    @Override
    protected void readArguments() {
        final Bundle args = getArguments();

        // A missing or empty type is logged and the dialog dismissed; returning here also skips
        // super.readArguments and leaves model null.
        final String enumType = args.getString("type");
        if (ObjectUtils.isEmpty(enumType)) {
            LogUtil.error(
                    "EnumPickDialog",
                    "missing enum type",
                    new IllegalArgumentException("missing enum type")
            );
            dismiss();
            return;
        }
        final long bookId = args.getLong("book");
        final BookAccessor book = BookFactory.openBookContext(bookId);
        // A null result means the book has no enum of that type, handled the same way as a missing
        // type.
        final EnumClass enumClass = book.getRootNode().findEnum(enumType);
        if (null == enumClass) {
            LogUtil.error(
                    "EnumPickDialog",
                    "unknown enum type: " + enumType,
                    new IllegalArgumentException("unknown enum type")
            );
            dismiss();
            return;
        }
        final EnumItem enumItem = resolveInitialItem(enumClass, book, args);
        // readValue and collectValue both dereference model, so it must exist before they run.
        this.model = new EnumPickModel(enumClass, enumItem, book);
        super.readArguments();
    }

    @NonNull
    @Override
    protected Object readValue(Bundle savedInstanceState) {
        return findInitialItem(savedInstanceState);
    }

    @NonNull
    protected EnumItem findInitialItem(Bundle savedInstanceState) {
        // Returns the item fixed when the model was built; savedInstanceState is not consulted.
        return model.initialItem;
    }

    @NonNull
    @Override
    protected Object collectValue() {
        return getSelectedItem();
    }

    @NonNull
    protected EnumItem getSelectedItem() {
        return model.selectedItem;
    }

    @NonNull
    private EnumItem resolveInitialItem(@NonNull EnumClass enumClass, @NonNull BookAccessor book, Bundle args) {
        // Falls back to the enum's first item when old_value is empty, cannot be parsed as an enum
        // URL, or names a code the class lacks. An enum with no items makes get(0) throw
        // IndexOutOfBoundsException.
        final String oldUrl = args.getString("old_value");
        final List<EnumItem> itemList = new ArrayList<>(enumClass.initAttributes());
        if (ObjectUtils.isEmpty(oldUrl)) {
            return itemList.get(0);
        }
        // The book's sequence is passed as the book id, the same value EnumPickModel uses when
        // building item URLs.
        EnumKey state = UrlUtil.parseEnumUrl(book.getBook().getSequence(), oldUrl);
        if (null == state) {
            return itemList.get(0);
        }
        final EnumItem enumItem = enumClass.getItem(state.getCode());
        return null == enumItem ? itemList.get(0) : enumItem;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // readArguments runs on every dialog creation. If model is still null afterwards, an empty
        // AlertDialog with no list or buttons is returned.
        readArguments();
        if (null == model) {
            return new AlertDialog.Builder(getActivity()).create();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        builder.setTitle(model.enumClass.getNameDesc().toString())
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitResult();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyCancelled();
                    }
                });

        // Inflated without a parent because the AlertDialog becomes its container through setView.
        final RecyclerView listView = (RecyclerView) inflater.inflate(R.layout.common_list_view, null);
        setupList(listView);
        builder.setView(listView);

        return builder.create();
    }

    private void setupList(@NonNull RecyclerView recyclerView) {
        adapter = new OptionAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);

        // Vertical and not reversed, so rows run top to bottom in the model's map order.
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
                recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void submitResult() {
        notifyChanged();
        final Fragment target = getTargetFragment();
        // Without a target fragment the selection is dropped and no result is delivered.
        if (null == target) {
            return;
        }
        final Intent data = new Intent();
        // Sends the first key of the selection, an enum URL string; the selection starts out
        // holding only the initial item's URL.
        data.putExtra("new_value", model.getSelected().iterator().next());
        // The target's onActivityResult is called directly with the dialog's target request code
        // and RESULT_OK, with no Activity in between.
        target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }

    public EnumPickModel getModel() {
        return model;
    }

    @Override
    public void notifyChanged() {

    }

    @Override
    public EnumPickModel getPickSelection() {
        return getModel();
    }

    private class OptionHolder extends PickViewHolder<String, EnumItem, EnumPickModel, EnumPickDialog, OptionAdapter> {

        private final RadioButton radioButton;
        private final Selectable2 selector;

        protected OptionHolder(OptionAdapter adapter, ViewGroup container) {
            super(adapter, container, R.layout.common_radio_pick);
            radioButton = (RadioButton) itemView.findViewById(R.id.common_radio_btn);
            selector = ViewBinder.fromRadioButton(radioButton);
        }

        @Nullable
        @Override
        public Selectable2 getSelector() {
            return selector;
        }

        @Override
        protected boolean bindData(@NonNull EnumItem option, @NonNull LayoutInflater inflater, @NonNull EnumPickDialog dialog) {
            // Only the label is set here; the radio button's checked state is not touched.
            radioButton.setText(option.getNameDesc().toString());
            return false;
        }
    }

    /**
     * A selection over enum URLs built by EnumKey.buildUrl, seeded with the initial item's URL as
     * its single selected key.
     */
    class EnumPickModel extends PickSelection.PickSelectionImpl<String> {
        final EnumClass enumClass;
        final EnumItem selectedItem;
        final EnumItem initialItem;
        final BookAccessor book;
        /**
         * Filled in initAttributes order; the adapter reads keys and values from it by position.
         */
        final BidirectionalLinkedMap<String, EnumItem> items;

        public EnumPickModel(EnumClass enumClass, EnumItem enumItem, BookAccessor book) {
            super(true, Collections.singleton(EnumKey.buildUrl(book.getBook().getSequence(), enumItem)));
            this.enumClass = enumClass;
            this.selectedItem = enumItem;
            this.initialItem = enumItem;
            this.book = book;
            this.items = new BidirectionalLinkedMap<>();
            for (EnumItem option : enumClass.initAttributes()) {
                items.put(EnumKey.buildUrl(book.getBook().getSequence(), option), option);
            }
        }
    }

    private class OptionAdapter extends PickAdapter<String, EnumItem, EnumPickModel, EnumPickDialog, OptionHolder> {

        protected OptionAdapter(@NonNull EnumPickDialog controller, @NonNull RecyclerView recyclerView) {
            // The dialog is passed twice: once as controller and once as the pick item.
            super(controller, controller, recyclerView);
        }

        @Nullable
        @Override
        protected String getKey(int position) {
            // Positions map to the URL keys of model.items, the same kind of strings held in the
            // selection.
            return keyAt(position);
        }

        @Override
        public Object getItem(int position) {
            return getOption(position);
        }

        @Nullable
        protected String keyAt(int position) {
            return EnumPickDialog.this.model.items.getKeyAt(position);
        }

        @Nullable
        @Override
        protected OptionHolder createViewHolder(ViewGroup container, int viewType, @NonNull EnumPickDialog controller, @NonNull LayoutInflater inflater) {
            return new OptionHolder(this, container);
        }

        @Override
        public int getItemCount() {
            // The list shows exactly the entries of the model's map, one row each.
            return EnumPickDialog.this.model.items.size();
        }

        public EnumItem getOption(int position) {
            return EnumPickDialog.this.model.items.getValueAt(position);
        }
    }
}
