/*
 * Edits a set of attribute values held in an AttrEditModel and returns them to the calling
 * activity. Each edit goes through a lazily built PlainAttrEditHelper, whose listener calls
 * saveAttr. saveAttr runs the uniqueness check, stores the value with any error in the model,
 * marks the result OK and notifies. The toolbar's done item runs submitEdits, which checks every
 * attribute for empty required or duplicate unique values. It stops at the first failure with a
 * snackbar that reopens the editor; otherwise it puts the model's values into the result intent
 * and goes back. createEditor throws here, so a working page must override it.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.gps.PageTable;
import com.melvario.yomemory.common.book.ui.tag.edit.AttrEditHelper;
import com.melvario.yomemory.common.book.ui.tag.edit.PlainAttrEditHelper;

import org.melvario.model.AttributeMeta;
import org.melvario.model.Message2;
import org.melvario.model.ValueType;
import org.melvario.mvc.Marker2;
import org.melvario.mvc.Model;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.StatefulModel;
import org.melvario.mvc.UnsupportedModelException;
import org.melvario.ui.UiUtil;
import org.melvario.util.ObjectUtils;

public class AttrEditPage extends BookDependentPage<AttrEditModel, AttrEditAdapter> implements Marker2 {

    /**
     * Built on the first call to getEditHelper and reused after that.
     */
    private volatile PlainAttrEditHelper<AttrEditPage> editHelper = null;

    private final Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            // Only the done item is handled; any other item returns false and is left unhandled
            // here.
            if (item.getItemId() != R.id.menu_done) {
                return false;
            }
            submitEdits();
            return true;
        }
    };

    @NonNull
    @Override
    public AttrEditModel createModel(final Uri uri) {
        return createEditor(uri);
    }

    @NonNull
    public AttrEditModel createEditor(final Uri uri) {
        // createModel delegates here, and this version throws UnsupportedModelException, so
        // subclasses must supply the model.
        throw new UnsupportedModelException(this);
    }

    @Override
    public boolean onCreateToolbarMenu(@NonNull final Toolbar toolbar) {

        toolbar.setTitle(getModel().getTitle());
        toolbar.inflateMenu(R.menu.common_done_menu);
        toolbar.setOnMenuItemClickListener(menuClickListener);
        return true;
    }

    /**
     * Lets the edit helper run the same uniqueness check that saveAttr uses.
     */
    class ValueValidator implements AttrEditHelper.AttrValueChecker {

        @Nullable
        @Override
        public String validate(final AttributeMeta attributeMeta, final String data) {
            return validateValue(attributeMeta, data);
        }
    }

    boolean saveAttr(@NonNull final AttributeMeta attributeMeta, final String newData) {
        // The value is stored even when invalid, with its error beside it, and the return value
        // tells the helper whether it passed.
        final String error = validateValue(attributeMeta, newData);
        final AttrEditModel model = getModel();
        model.putValue(attributeMeta, newData, error);
        // Result OK is set on every save, but the values extra is attached only in submitEdits.
        getActivity().setResult(Activity.RESULT_OK);
        notifyChange("onAttrEdited");
        return (null == error);
    }

    PlainAttrEditHelper<AttrEditPage> getEditHelper() {
        // Created once; its listener routes each changed value to saveAttr.
        if (null == editHelper) {
            editHelper = new PlainAttrEditHelper<>(this, null, true, new ValueValidator(),
                                                   new PlainAttrEditHelper.PlainAttrEditListener() {
                                                       @Override
                                                       public boolean onAttrChanged(
                                                               final AttributeMeta attributeMeta,
                                                               final String oldData,
                                                               final String newData
                                                                                   )
                                                       {
                                                           return saveAttr(attributeMeta, newData);
                                                       }
                                                   }
            );
        }
        return editHelper;
    }

    private void submitEdits() {
        final AttrEditModel model = getModel();
        final BookAccessor book = getBook();
        for (final AttributeMeta attributeMeta : model.getAttrs()) {
            final String data = model.getValue(attributeMeta);
            // An empty value fails when the attribute is unique or disallows null; for example, a
            // unique attribute left empty shows the hint and stops.
            if (ObjectUtils.isEmpty(data) && (attributeMeta.isUnique() || !attributeMeta.isAllowNull())) {
                UiUtil.showSnackBar(this,
                                    Message2.ofResIdWithArgs(R.string.tag_attr_edit_null_hint,
                                                             attributeMeta.getName()
                                                            ), Message2.ofResId(R.string.menu_edit),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            // The snackbar action reopens the editor for this
                                            // attribute with an empty starting value.
                                            getEditHelper().editAttr(attributeMeta, "");
                                        }
                                    }
                                   );
                // Stops at the first failing attribute; later attributes are not checked and no
                // result intent is set.
                return;
            }
            if (attributeMeta.isUnique()) {
                assert data != null;
                final boolean isDuplicated;
                // Page attributes are checked against existing page titles in the page book, and
                // other class codes use the book cache's duplicate check.
                if (ObjectType.BOOK_PAGE.getCode().equals(attributeMeta.getClazzCode())) {
                    isDuplicated = book.getBookConfig().getPageBook().getExists().hasRowWith(PageTable.title, data);
                } else {
                    isDuplicated = book.getBookConfig().getCache().isDuplicate(attributeMeta, data);
                }
                if (isDuplicated) {
                    UiUtil.showSnackBar(this,
                                        Message2.ofResIdWithArgs(R.string.tag_attr_edit_duplicate_error,
                                                                 attributeMeta.getName()
                                                                ),
                                        Message2.ofResId(R.string.menu_edit),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View v) {
                                                // Reopens the editor with the duplicate value so the
                                                // user can change it.
                                                getEditHelper().editAttr(attributeMeta, String.valueOf(data));
                                            }
                                        }
                                       );
                    return;
                }
            }
        }
        // all data has been validated, we can start to submit data here
        final Intent data = new Intent();
        // Reached only after every attribute has passed; the values travel under the key
        // "object_attr".
        data.putExtra("object_attr", model.getValues());
        //noinspection ConstantConditions
        getActivity().setResult(Activity.RESULT_OK, data);
        handleBack();
    }

    @Nullable
    private String validateValue(final AttributeMeta attributeMeta, final String newValue) {
        if (attributeMeta.isUnique()) {
            // The raw value is formatted by the attribute's value type before the duplicate
            // lookup, so the check uses the formatted string.
            final String strVal = ValueType.formatValue(attributeMeta.getValueType(), newValue);
            final boolean duplicated;
            final BookAccessor book = getBook();
            if (ObjectType.BOOK_PAGE.getCode().equals(attributeMeta.getClazzCode())) {
                duplicated = book.getBookConfig().getPageBook().getExists().hasRowWith(PageTable.title, strVal);
            } else {
                duplicated = book.getBookConfig().getCache().isDuplicate(attributeMeta, strVal);
            }
            if (duplicated) {
                // Non-unique attributes always return null, so they never carry an error.
                return getContext().getString(R.string.tag_attr_edit_duplicate_hint);
            }
        }
        return null;
    }

    @Override
    public AttrEditAdapter createMvcView() {
        return createPresenter();
    }


    public AttrEditAdapter createPresenter() {
        return new AttrEditAdapter(this);
    }

    @Override
    protected void loadData() {
        // Nothing is fetched because the model already holds its values; this only marks the state
        // NORMAL and notifies the view.
        getModel().setStatus(Model.LoadState.NORMAL);
        notifyChange("loadData");
    }

    @NonNull
    @Override
    public String getPageName() {
        return "AttrEdit";
    }
}
