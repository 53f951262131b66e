/*
 * Builds a dialog that asks for a page title plus one input per required attribute spec passed in
 * the arguments, and returns the result to the target fragment through onActivityResult. Text
 * inputs add or remove their value in attributeValues as the text changes. Date pickers store a
 * value as soon as they are created and again on each change. The add button compares the number
 * of stored values with the number of specs. Type, path and show order from the arguments are
 * passed back unchanged in the result intent.
 */
package com.melvario.yomemory.common.book.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvario.yomemory.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.melvario.model.AttributeSpec;
import org.melvario.model.ValueType;
import org.melvario.ui.ErrorTextWatcher;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

public class PageAddDialog extends DialogFragment {
    /**
     * Assigned in onCreateDialog and read later by the add button's listener.
     */
    private EditText titleEdit;
    /**
     * Values entered so far, keyed by attribute code: a String for text inputs and a Long of epoch
     * milliseconds for dates. The whole map is sent back as the nonnull_attr extra.
     */
    private HashMap<String, Serializable> attributeValues = new HashMap<>();

    @SuppressWarnings("deprecation")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // Missing arguments fall back to an empty type and path and a show order of 1.
        final String pageType = arguments.getString("page_type", "");
        final String pagePath = arguments.getString("page_path", "");
        final int showOrder = arguments.getInt("show_order", 1);
        // A missing or empty spec list becomes an empty array, so only the title is then required.
        final ArrayList<AttributeSpec> nonnullAttr = (ArrayList<AttributeSpec>) arguments.getSerializable("nonnull_attr");
        //noinspection unchecked
        final AttributeSpec[] attributeSpecs = CollectionUtils.isEmpty(nonnullAttr)
                ? new AttributeSpec[0] : nonnullAttr.toArray(new AttributeSpec[nonnullAttr.size()]);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.menu_add, new DialogInterface.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Fragment target = getTargetFragment();
                if (target == null) return;

                final String title = titleEdit.getText().toString();
                // The count check passes only when every spec has a stored value. An empty title
                // or a missing value returns RESULT_FIRST_USER with no data instead of RESULT_OK.
                if (ObjectUtils.isEmpty(title) || attributeValues.size() != attributeSpecs.length) {
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, null);
                    return;
                }

                // The result intent echoes the dialog's arguments plus the typed title and the
                // attribute values.
                final Intent i = new Intent();
                i.putExtra("page_type", pageType);
                i.putExtra("page_path", pagePath);
                i.putExtra("show_order", showOrder);
                i.putExtra("page_title", title);
                i.putExtra("nonnull_attr", attributeValues);
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
            }
        });
        // Cancel reports RESULT_CANCELED with no data; without a target fragment, both buttons
        // just close the dialog.
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Fragment target = getTargetFragment();
                if (target == null) return;
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });

        final LayoutInflater i = LayoutInflater.from(getActivity());

        final LinearLayout view = (LinearLayout) i.inflate(R.layout.page_add_fragment, null);
        // Clearing the title goes through setText, so the text watcher reacts as it would to
        // typing.
        final View clearBtn = view.findViewById(R.id.text_clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleEdit.setText("");
            }
        });

        final TextView pathTitle = (TextView) view.findViewById(R.id.text_input_title);
        pathTitle.setText(getString(R.string.page_add_PageTitle, pageType));
        final TextInputLayout titleLayout = (TextInputLayout) view.findViewById(R.id.text_input_layout);
        titleLayout.setHint(getString(R.string.tag_attr_input_hint, getString(R.string.page_attribute_title)));
        titleEdit = titleLayout.getEditText();
        titleEdit.addTextChangedListener(
                new ErrorTextWatcher(
                        titleLayout, clearBtn, getString(R.string.tag_attr_empty_hint, getString(R.string.page_attribute_title))));
        // Setting the text after the watcher is attached makes the watcher run once on the empty
        // title.
        titleEdit.setText("");

        // Each spec gets an input matching its value type; specs whose type is none of TIME, TEXT,
        // REFERENCE or ENUM get no input.
        if (!CollectionUtils.isEmpty(nonnullAttr)) {
            for (final AttributeSpec attr : nonnullAttr) {
                final ValueType valueType = ValueType.fromString(attr.getValueTypeCode());
                if (ValueType.TIME == valueType) {
                    addDateAttr(view, attr, i);
                } else if (ValueType.TEXT == valueType) {
                    addTextAttr(view, attr, i);
                } else if (ValueType.REFERENCE == valueType || ValueType.ENUM == valueType) {
                    addObjectAttr(view, attr, i);
                }
            }
        }

        builder.setView(view);
        return builder.create();
    }

    /**
     * Adds a text field whose listener keeps attributeValues in step with its content. Non-empty
     * text is stored under the spec's code, and empty text removes the entry, so the add button
     * counts that spec as missing.
     */
    private void addTextAttr(@NonNull final LinearLayout parent, @NonNull final AttributeSpec attr, @NonNull LayoutInflater i) {
        final View view = i.inflate(R.layout.common_edittext, null);
        parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextInputLayout textLayout = (TextInputLayout) view.findViewById(R.id.text_input_layout);
        textLayout.setHint(getString(R.string.tag_attr_input_hint, attr.getName()));
        final EditText editText = textLayout.getEditText();
        assert editText != null;
        View clearBtn = view.findViewById(R.id.text_clear);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        // Two watchers are attached: the ErrorTextWatcher, given the layout, clear button and
        // empty-text message, and the one below, which keeps the stored value.
        editText.addTextChangedListener(new ErrorTextWatcher(textLayout, clearBtn,
                getString(R.string.tag_attr_empty_hint, attr.getName())));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String text = editText.getText().toString();
                if (ObjectUtils.isEmpty(text)) {
                    attributeValues.remove(attr.getCode());
                } else {
                    attributeValues.put(attr.getCode(), text);
                }
            }
        });
        // Runs both watchers once on empty text, which leaves no entry for this spec until the
        // user types.
        editText.setText("");
    }

    /**
     * Adds a date picker that stores a value at once, so a date attribute counts as filled even if
     * the user never touches the picker.
     */
    private void addDateAttr(@NonNull final LinearLayout parent, @NonNull final AttributeSpec attr, @NonNull LayoutInflater i) {
        final View view = i.inflate(R.layout.common_datepick, null);
        parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final DatePicker picker = (DatePicker) view.findViewById(R.id.common_DatePicker);
        final GregorianCalendar calendar = new GregorianCalendar();
        // The calendar starts at TimeUtil.timeOfDay(0), and that value is stored before the picker
        // is shown.
        calendar.setTimeInMillis(TimeUtil.timeOfDay(0));
        attributeValues.put(attr.getCode(), calendar.getTimeInMillis());
        picker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day are replaced; the time-of-day fields keep their
                        // initial values. DatePicker and Calendar both count months from 0, so
                        // monthOfYear passes straight through.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        attributeValues.put(attr.getCode(), calendar.getTimeInMillis());
                    }
                });
    }

    /**
     * Adds a title, an empty name field with a hint, and a button whose click shows the pick hint
     * as a toast.
     */
    private void addObjectAttr(@NonNull final LinearLayout parent, @NonNull final AttributeSpec attr, @NonNull LayoutInflater i) {
        final View view = i.inflate(R.layout.common_objectpick, null);
        parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView title = (TextView) view.findViewById(R.id.object_picker_title);
        final TextView name = (TextView) view.findViewById(R.id.object_picker_name);
        final View button = view.findViewById(R.id.object_picker_btn);

        title.setText(getString(R.string.tag_attr_pick_hint, attr.getName()));
        name.setText("");
        name.setHint(getString(R.string.tag_attr_pick_hint, attr.getName()));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtil.showToast(R.string.tag_attr_pick_hint, attr.getName());
            }
        });
    }
}
