/*
 * Drives the attribute editor list: the nested factory turns the model's attributes into typed
 * rows, creates a holder per row type, and wires each holder to listeners that push user changes
 * back to the owning page. Text and bool edits are saved at once through the page's saveAttr,
 * while taps on common rows open the page's edit helper with the current value. Every listener
 * first walks from the controller to its owning page and then to the item, and does nothing if any
 * of them is gone.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.AttributeMeta;
import org.melvario.model.ValueType;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.ui.adapter.ItemAdapterBase;

public class AttrEditAdapter extends RecyclerListController<BaseAttrEditItem, AttrEditModel> {

    /**
     * Protected, so a subclass can supply its own factory; createAdapter always goes through this
     * method.
     */
    protected AttrEditHolderFactory newFactory() {
        return new AttrEditHolderFactory(this);
    }

    @Override
    protected ItemAdapter createAdapter() {
        return newFactory();
    }

    AttrEditAdapter(@NonNull AttrEditPage page) {
        super(page);
    }

    private static class AttrEditHolderFactory
            extends ListPresenter<BaseAttrEditItem, AttrEditModel, AttrEditAdapter> {

        /**
         * Array rows are given this callback, so their add, edit and remove taps have no effect
         * from this list.
         */
        final ArrayAttrEditHolder.ArrayAttrCallback noopCallback = new ArrayAttrEditHolder.ArrayAttrCallback() {

            @Override
            public void onAdd(@NonNull AttributeMeta attr, String value, int index) {

            }

            @Override
            public void onEdit(@NonNull AttributeMeta attr, String value, int index) {

            }

            @Override
            public void onRemove(@NonNull AttributeMeta attr, String value, int index) {

            }

        };

        /**
         * Shared by every common row; it finds the row's view holder from the clicked view and
         * edits the item at that holder's current adapter position.
         */
        final View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AttrEditAdapter adapter = getController();
                if (adapter == null) {
                    return;
                }
                // The cast holds because only common holders receive this listener.
                final CommonAttrEditHolder<?> holder = (CommonAttrEditHolder) adapter.getRecyclerView()
                        .findContainingViewHolder(v);
                if (holder == null) {
                    return;
                }
                onItemEdit(holder.getAdapterPosition());
            }
        };

        /**
         * Saves the new text through the page and returns null for every value.
         */
        final TextAttrEditHolder.ValueValidator textListener = new TextAttrEditHolder.ValueValidator() {

            @Nullable
            @Override
            public String validate(int index, String value) {
                final AttrEditAdapter adapter = getController();
                if (adapter == null) {
                    return null;
                }
                final AttrEditPage page = adapter.getOwner();
                if (page == null) {
                    return null;
                }
                // The index is the row position, so the saved attribute is the one shown in that
                // row.
                final BaseAttrEditItem item = getItem(index);
                if (item == null) {
                    return null;
                }
                page.saveAttr(item.getAttr(), value);
                return null;
            }

        };

        private final BoolAttrEditHolder.BoolAttrCallback boolListener = new BoolAttrEditHolder.BoolAttrCallback() {
            @Override
            public void onCheckedChange(@NonNull AttributeMeta attr, boolean checked) {
                final AttrEditAdapter adapter = getController();
                if (adapter == null) {
                    return;
                }
                final AttrEditPage page = adapter.getOwner();
                if (page == null) {
                    return;
                }
                // Converts the boolean into the attribute's own value format before saving; for
                // example, a checked switch passes "true" to formatValue.
                page.saveAttr(attr, ValueType.formatValue(attr.getValueType(), String.valueOf(checked)));
            }
        };

        AttrEditHolderFactory(@NonNull AttrEditAdapter adapter) {
            super(adapter);
        }

        @NonNull
        @Override
        protected List<MultiTypeAdapter.ViewTypeItem<BaseAttrEditItem>> buildItems(@NonNull AttrEditModel model) {
            // Builds one row per attribute, in the model's attribute order, each seeded with the
            // model's current value and hint.
            final List<AttributeMeta> attributeMetaList = model.getAttrs();
            final List<MultiTypeAdapter.ViewTypeItem<BaseAttrEditItem>> itemList = new ArrayList<>();
            for (int i = 0, count = attributeMetaList.size(); i < count; i++) {
                final AttributeMeta tagAttr = attributeMetaList.get(i);
                final ValueType valueType = tagAttr.getValueType();
                final BaseAttrEditItem item = new BaseAttrEditItem(tagAttr, model.getValue(tagAttr), model.getHint(tagAttr));
                // INT, REAL and TEXT share the text editor; ARRAY and DICT map to the array
                // holder, BOOL to the switch, and all other types to the common row. For example,
                // an attribute of type REAL becomes a TextAttrEditHolder row.
                if (ValueType.INT == valueType || ValueType.REAL == valueType || ValueType.TEXT == valueType) {
                    itemList.add(new MultiTypeAdapter.ViewTypeItem<>(TextAttrEditHolder.class, item));
                    continue;
                }
                if (ValueType.ARRAY == valueType) {
                    itemList.add(new MultiTypeAdapter.ViewTypeItem<>(ArrayAttrEditHolder.class, item));
                    continue;
                }
                if (ValueType.DICT == valueType) {
                    itemList.add(new MultiTypeAdapter.ViewTypeItem<>(ArrayAttrEditHolder.class, item));
                    continue;
                }

                if (ValueType.BOOL == valueType) {
                    itemList.add(new MultiTypeAdapter.ViewTypeItem<>(BoolAttrEditHolder.class, item));
                    continue;
                }
                itemList.add(new MultiTypeAdapter.ViewTypeItem<>(CommonAttrEditHolder.class, item));
            }
            return itemList;
        }

        @Nullable
        @Override
        protected ViewGroup createContainer(
                @NonNull Class<? extends ItemAdapter.ItemViewHolder<BaseAttrEditItem, ?>> holderClass,
                @NonNull AttrEditAdapter adapter, @NonNull LayoutInflater inflater) {
            // Every holder class gets the same floating box container, inflated without a parent.
            return (ViewGroup) inflater.inflate(R.layout.common_float_box, null);
        }

        @Nullable
        @Override
        protected ItemAdapter.ItemViewHolder createHolder(@NonNull Class viewType, @NonNull AttrEditAdapter adapter,
                @NonNull ViewGroup parentGroup, @NonNull ViewGroup.LayoutParams params) {
            // Without an owning page no holder is created, as also happens for a holder class not
            // matched below.
            final AttrEditPage page = adapter.getOwner();
            if (page == null) {
                return null;
            }
            final AttrEditModel model = page.getModel();
            if (CommonAttrEditHolder.class == viewType) {
                // Common and array holders share the model's object cache, so resolved tags are
                // reused across rows.
                return CommonAttrEditHolder.create(this, parentGroup, model.objectCache, itemClickListener);
            }
            if (ArrayAttrEditHolder.class == viewType) {
                return ArrayAttrEditHolder.create(this, parentGroup, model.objectCache, noopCallback);
            }
            if (TextAttrEditHolder.class == viewType) {
                return TextAttrEditHolder.create(this, parentGroup, textListener);
            }
            if (BoolAttrEditHolder.class == viewType) {
                return BoolAttrEditHolder.create(this, parentGroup, boolListener);
            }
            return null;
        }

        private void onItemEdit(int position) {
            final AttrEditAdapter adapter = getController();
            if (adapter == null) {
                return;
            }
            final AttrEditPage page = adapter.getOwner();
            if (page == null) {
                return;
            }
            final BaseAttrEditItem item = getItem(position);
            if (item == null) {
                return;
            }
            // A missing value is passed on as an empty string so the edit helper always gets text.
            final Object result = item.getValue();
            final String value = result != null ? String.valueOf(result) : "";
            page.getEditHelper().editAttr(item.getAttr(), value);
        }
    }
}
