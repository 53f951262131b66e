/*
 * Edits one INT, REAL or TEXT attribute in an EditText inside a TextInputLayout. The value is
 * validated after a 500 ms pause in typing, or at once on the IME Done or Next action. commitValue
 * runs three checks in order: a range check, a uniqueness check, then a ValueValidator supplied by
 * the caller. It stops at the first non-empty hint, stores that hint on the item and shows it as
 * the field error on the main thread. The EditText tag holds the value loaded by the last bind,
 * and commitValue does nothing while the tag is null or equal to the current text. validateThread
 * is shared between the UI thread and the debounce thread, and commitValue holds the write lock
 * while it runs.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.gps.PageTable;
import com.melvario.yomemory.common.book.ui.tag.edit.PlainAttrEditHelper;
import com.melvario.yomemory.common.ui.ListPresenter;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.model.AttributeMeta;
import org.melvario.model.Message2;
import org.melvario.model.ValueType;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.UiUtil;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;
import org.melvario.util.ThreadMode2;

public class TextAttrEditHolder<A extends ListPresenter<?, ?, ?>>
        extends ItemAdapter.ItemViewHolder<BaseAttrEditItem, A> {

    private TextInputLayout inputLayout;
    private EditText editText;
    private TextView titleView;

    /**
     * Only the write lock is taken, in commitValue, which serialises commits from the IME action
     * and from ValidateThread.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The pending debounce thread; it is replaced on every text change and cleared by commitValue.
     */
    private ValidateThread validateThread = null;

    /**
     * Runs last, after the range and uniqueness checks pass; its result, null or not, becomes the
     * row's hint.
     */
    @NonNull
    private final ValueValidator validator;

    public static <A extends ListPresenter<?, ?, ?>> TextAttrEditHolder<A> create(
            @NonNull final A presenter, @NonNull final ViewGroup container,
            @NonNull ValueValidator validator) {
        return new TextAttrEditHolder<>(presenter, container, validator);
    }

    protected TextAttrEditHolder(@NonNull final A presenter,
                                 @NonNull final ViewGroup container,
                                 @NonNull ValueValidator validator) {
        super(presenter, container, R.layout.common_edittext);
        this.validator = validator;

        final ViewGroup vg = (ViewGroup) itemView;
        findView(vg, R.id.text_input_indent).setVisibility(View.VISIBLE);
        titleView = findView(vg, R.id.text_input_title);
        final View clearButton = findView(vg, R.id.text_clear);
        // Clearing needs confirmation through the snackbar action. Setting "" then fires
        // afterTextChanged, which schedules a delayed commit of the empty value.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final FragmentController fragmentController =
                        (FragmentController) presenter.getHostOwner();
                if (fragmentController == null) {
                    return;
                }
                UiUtil.showSnackBar(fragmentController, Message2.ofResId(R.string.clear_confirm),
                        Message2.ofResId(R.string.clear), new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                editText.setText("");
                            }
                        });
            }
        });
        // Hidden at first; later shown only while the field holds non-empty text.
        clearButton.setVisibility(View.GONE);


        inputLayout = findView(vg, R.id.text_input_layout);
        editText = inputLayout.getEditText();
        // The assert is checked only when assertions are enabled; a layout without an EditText
        // would fail at the next line instead.
        assert editText != null;
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setText("");
        // A null tag means no value has been loaded yet, and commitValue returns false while it
        // stays null.
        editText.setTag(null);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent event) {
                // Done and Next validate at once; commitValue's result tells the editor whether
                // the action was consumed.
                if (EditorInfo.IME_ACTION_DONE == actionId ||
                        EditorInfo.IME_ACTION_NEXT == actionId) {
                    final String currentText = editText.getText().toString();
                    clearButton.setVisibility(
                            ObjectUtils.isEmpty(currentText) ? View.GONE : View.VISIBLE);
                    return commitValue();
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {
                //Here no data change yet
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                //Here already data changed
            }

            @Override
            public void afterTextChanged(final Editable s) {
                final String currentText = editText.getText().toString();
                clearButton.setVisibility(
                        ObjectUtils.isEmpty(currentText) ? View.GONE : View.VISIBLE);
                // Debounce: a previous thread still sleeping is interrupted and returns without
                // committing. For example, typing "1" then "2" within 500 ms commits only once,
                // 500 ms after the "2".
                if (validateThread != null) {
                    validateThread.interrupt();
                }
                // commit the value after a short pause in typing
                validateThread = new ValidateThread();
                validateThread.start();
            }
        });
    }

    @Override
    protected boolean bindItemWithController(@NonNull final BaseAttrEditItem item,
                                             @NonNull final LayoutInflater inflater,
                                             @NonNull final ModelHost host,
                                             @NonNull final ModelView controller) {
        // With no owning adapter, the method returns true before any view is bound.
        final ItemAdapter adapter = (ItemAdapter) getOwner();
        if (adapter == null) {
            return true;
        }

        // Hint handling
        final String unit = item.getAttr().getValueUnit();
        // With a unit, the title is built from the attribute name and unit through the unit
        // pattern string; otherwise it is the name alone.
        if (!ObjectUtils.isEmpty(unit)) {
            titleView.setText(itemView.getContext().getString(R.string.YoObject_value_unit_pattern,
                    item.getAttr().getName(), unit));
        } else {
            titleView.setText(item.getAttr().getName());
        }
        inputLayout.setHint(PlainAttrEditHelper.getHint(item.getAttr(), itemView.getContext()));


        // Data loading
        final String value = item.getValue();
        // The tag is cleared, the text is set, then the tag is set to the same value. The debounce
        // thread started by this setText then finds the text equal to the tag and validates
        // nothing.
        editText.setTag(null);
        editText.setText(value);
        editText.setTag(value);
        if (!ObjectUtils.isEmpty(value)) {
            editText.setSelection(value.length());
        }

        // Keyboard handling
        int inputType = InputType.TYPE_NULL;
        final ValueType valueType = item.getAttr().getValueType();
        if (ValueType.INT == valueType) {
            inputType |= InputType.TYPE_CLASS_NUMBER;
        } else if (ValueType.REAL == valueType) {
            inputType |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else if (ValueType.TEXT == valueType) {
            inputType |= InputType.TYPE_CLASS_TEXT;
        }
        if (InputType.TYPE_NULL != inputType) {
            if (ValueType.TEXT != valueType) {
                String limit1 = item.getAttr().getValueLimit1();
                if (!ObjectUtils.isEmpty(limit1)) {
                    try {
                        long v = Long.parseLong(limit1);
                        if (v < 0) {
                            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        editText.setInputType(inputType);

        // Re-applies the item's stored hint, so a recycled view shows this row's error state.
        updateHint(item, item.getHint());

        return false;
    }

    /**
     * Stores the hint on the item straight away on the calling thread. The view changes are posted
     * to the main thread because commitValue may run on ValidateThread.
     */
    private void updateHint(@NonNull final BaseAttrEditItem item, @Nullable final String hint) {
        item.setHint(hint);
        UiUtil.runOnThread("TextAttrEditHolder.updateHint()", ThreadMode2.MAIN, new Runnable() {
            @Override
            public void run() {
                if (ObjectUtils.isEmpty(hint)) {
                    inputLayout.setErrorEnabled(false);
                    inputLayout.setError(null);
                    titleView.setTextColor(
                            itemView.getContext().getResources().getColor(R.color.color_318_blue));
                } else {
                    inputLayout.setErrorEnabled(true);
                    inputLayout.setError(hint);
                    titleView.setTextColor(
                            itemView.getContext().getResources().getColor(R.color.color_318_red));
                }
            }
        });
    }

    public boolean commitValue() {
        lock.writeLock().lock();
        try {
            // When ValidateThread itself calls this, the interrupt only sets its own flag, since
            // its sleep has already ended.
            if (validateThread != null) {
                validateThread.interrupt();
                validateThread = null;
            }
            String value = editText.getText().toString();
            int pos = getAdapterPosition();
            // -1 means the holder has no current adapter position, so there is no item to
            // validate.
            if (-1 == pos) {
                return false;
            }
            final ListPresenter presenter = getOwner();
            if (presenter == null) {
                return false;
            }
            // Returns false with nothing validated when no value has been loaded, or when the text
            // still equals the loaded value.
            final Object oldTag = editText.getTag();
            if (null == oldTag) {
                return false;
            }
            if (oldTag.equals(value)) {
                return false;
            }
            final BaseAttrEditItem attrItem = (BaseAttrEditItem) presenter.getItem(pos);
            if (attrItem == null) {
                return true;
            }

            // check value range
            String hint;
            // A NumberFormatException from parsing a limit or the value is reported as the
            // overflow hint, for example "abc" or "99999999999999999999" for an INT attribute.
            try {
                hint = validateRange(attrItem, value);
            } catch (NumberFormatException e) {
                hint = itemView.getContext().getString(R.string.tag_attr_edit_overflow_hint);
            }
            if (!ObjectUtils.isEmpty(hint)) {
                updateHint(attrItem, hint);
                return true;
            }

            // verify value unique (if required)
            hint = validateValue(attrItem, value);
            if (!ObjectUtils.isEmpty(hint)) {
                updateHint(attrItem, hint);
                return true;
            }

            // validate by instance
            hint = this.validator.validate(pos, value);
            updateHint(attrItem, hint);

            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Waits 500 ms, then commits; an interrupt during the wait cancels the commit.
     */
    private class ValidateThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            commitValue();
        }
    }

    /**
     * An empty value on a required attribute gets the empty hint. Otherwise limit1 is an inclusive
     * lower bound and limit2 an inclusive upper bound: numbers for INT and REAL, character length
     * for TEXT. An empty allowed value counts as 0. For example, with INT limits "1" and "10", "0"
     * fails and "10" passes, and an empty allowed value also fails because 0 < 1. Other value
     * types return null, and each hint found is also stored on the item.
     */
    private String validateRange(@NonNull final BaseAttrEditItem item, String value) {

        final AttributeMeta attrMeta = item.getAttr();
        final ValueType valueType = attrMeta.getValueType();
        boolean empty = ObjectUtils.isEmpty(value);
        if (empty && !attrMeta.isAllowNull()) {
            String hint = itemView.getContext()
                    .getString(R.string.tag_attr_empty_hint, attrMeta.getName());
            item.setHint(hint);
            return hint;
        }
        String limit1 = attrMeta.getValueLimit1();
        String limit2 = attrMeta.getValueLimit2();

        boolean overflow = false;
        if (!ObjectUtils.isEmpty(limit1)) {
            if (ValueType.INT == valueType) {
                long l = Long.parseLong(limit1);
                long v = empty ? 0 : Long.parseLong(value);
                overflow = v < l;
            } else if (ValueType.REAL == valueType) {
                double l = Double.parseDouble(limit1);
                double v = empty ? 0 : Double.parseDouble(value);
                overflow = v < l;
            } else if (ValueType.TEXT == valueType) {
                int l = Integer.parseInt(limit1);
                int v = empty ? 0 : value.length();
                overflow = v < l;
            } else {
                return null;
            }
            if (overflow) {
                String hint =
                        itemView.getContext().getString(R.string.tag_attr_edit_overflow_hint);
                item.setHint(hint);
                return hint;
            }
        }

        if (!ObjectUtils.isEmpty(limit2)) {
            if (ValueType.INT == valueType) {
                long l = Long.parseLong(limit2);
                long v = empty ? 0 : Long.parseLong(value);
                overflow = v > l;
            } else if (ValueType.REAL == valueType) {
                double l = Double.parseDouble(limit2);
                double v = empty ? 0 : Double.parseDouble(value);
                overflow = v > l;
            } else if (ValueType.TEXT == valueType) {
                int l = Integer.parseInt(limit2);
                int v = empty ? 0 : value.length();
                overflow = v > l;
            } else {
                return null;
            }
            if (overflow) {
                String hint =
                        itemView.getContext().getString(R.string.tag_attr_edit_overflow_hint);
                item.setHint(hint);
                return hint;
            }
        }

        return null;
    }

    private String validateValue(@NonNull final BaseAttrEditItem attrItem, final String value) {
        return checkDuplicate(attrItem, value);
    }

    /**
     * Only unique attributes are checked, and a missing controller skips the check. Book pages are
     * matched against the page table's title column, and other classes through the book cache.
     * Protected so subclasses can replace the rule.
     */
    protected String checkDuplicate(@NonNull final BaseAttrEditItem attrItem, final String value) {
        final AttributeMeta attrMeta = attrItem.getAttr();
        if (!attrMeta.isUnique()) {
            return null;
        }
        BookDependentPage dependentPage = (BookDependentPage) getController();
        if (dependentPage == null) {
            return null;
        }
        final BookContext bookContext = dependentPage.getBook().getBookConfig();
        final String clazzCode = attrMeta.getClazzCode();
        boolean hasDuplicate = false;
        if (ObjectType.BOOK_PAGE.getCode().equals(clazzCode)) {
            hasDuplicate = bookContext.getPageBook().getExists()
                    .hasRowWith(PageTable.title, value);
        } else {
            hasDuplicate = bookContext.getCache().isDuplicate(attrMeta, value);
        }
        return hasDuplicate ? itemView.getContext()
                .getString(R.string.tag_attr_edit_duplicate_hint) : null;
    }

    /**
     * Receives the adapter position and the current text; a null or empty result means the value
     * is accepted.
     */
    public interface ValueValidator {
        @Nullable
        String validate(int position, String value);
    }
}
