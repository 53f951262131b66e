/*
 * Drives the attribute list shown in the tag editor. The inner adapter builds one row per
 * attribute of the edited object, choosing a holder class from the attribute's value type, and
 * then one row per addon. createHolder later maps those classes back to holders wired with
 * listeners. Each listener looks up the presenter and its TagAttrEditPage and forwards the change
 * to the page's attribute editor, array editor, saveAttr, applyAddon or setListener. Every model
 * event also rebuilds the page toolbar, and commitRows lets the page flush pending text before
 * saving.
 */
package com.melvario.yomemory.common.book.ui.tag.edit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.ui.attr.edit.ArrayAttrEditHolder;
import com.melvario.yomemory.common.book.ui.attr.edit.AttrEditItem;
import com.melvario.yomemory.common.book.ui.attr.edit.BaseAttrEditItem;
import com.melvario.yomemory.common.book.ui.attr.edit.BoolAttrEditHolder;
import com.melvario.yomemory.common.book.ui.attr.edit.CommonAttrEditHolder;
import com.melvario.yomemory.common.book.ui.attr.edit.DictAttrEditHolder;
import com.melvario.yomemory.common.book.ui.attr.edit.TagAddonEditHolder;
import com.melvario.yomemory.common.book.ui.attr.edit.TextAttrEditHolder;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.ui.MultiTypeAdapter;
import com.melvario.yomemory.common.ui.RecyclerListController;

import java.util.ArrayList;
import java.util.List;

import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;
import org.melvario.model.ValueType;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.mvc.Model;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.ObjectUtils;

public class TagAttrEditPresenter
    extends RecyclerListController<BaseAttrEditItem, TagEditFragment> {

    /**
     * The adapter is obtained through newListAdapter so a subclass can supply its own list
     * adapter.
     */
    @Override
    protected ItemAdapter createAdapter() {
        return newListAdapter();
    }

    public TagAttrEditPresenter(@NonNull final TagAttrEditPage controllerPage) {
        super(controllerPage);
    }

    protected TagAttrListAdapter newListAdapter() {
        return new TagAttrListAdapter(this);
    }

    /**
     * The base class handles the event first; the toolbar is rebuilt afterwards, and only while
     * the presenter still has its page.
     */
    @Override
    public void onModelEvent(final Model.BaseEvent event) {
        super.onModelEvent(event);
        final TagAttrEditPage controllerPage = (TagAttrEditPage) getOwner();
        if (controllerPage == null) {
            return;
        }
        controllerPage.rebuildToolbar();
    }

    /**
     * Commits the text the rows hold but have not committed yet (a row commits after a pause in
     * typing). Returns false when a row shows an error.
     */
    boolean commitRows() {
        boolean valid = true;
        // Only child views currently attached to the RecyclerView are visited, so rows scrolled
        // out of view are not committed here.
        for (int i = 0; i < getRecyclerView().getChildCount(); i++) {
            final RecyclerView.ViewHolder holder = getRecyclerView().getChildViewHolder(
                getRecyclerView().getChildAt(i));
            if (holder instanceof TextAttrEditHolder) {
                ((TextAttrEditHolder) holder).commitValue();
                // A row counts as valid when its item's hint is empty. The &= operator evaluates
                // both sides, so every visible row commits even after one fails; for hints "",
                // "bad", "" valid goes true, false, false.
                valid &= ObjectUtils.isEmpty(((BaseAttrEditItem) ((TextAttrEditHolder) holder).getCurrentItem()).getHint());
            }
        }
        return valid;
    }

    /**
     * List adapter that turns the fragment's object into typed rows and creates the matching
     * holders, with listeners bound to this adapter.
     */
    private static class TagAttrListAdapter
        extends ListPresenter<BaseAttrEditItem, TagEditFragment, TagAttrEditPresenter> {

        protected TagAttrListAdapter(@NonNull final TagAttrEditPresenter presenter) {
            super(presenter);
        }

        @NonNull
        @Override
        protected List<MultiTypeAdapter.ViewTypeItem<BaseAttrEditItem>> buildItems(@NonNull final TagEditFragment fragment) {
            final TagAttrEditPage controllerPage = (TagAttrEditPage) getHostOwner();
            assert controllerPage != null;

            final DynamicObject owner = fragment.getObject();
            final List<MultiTypeAdapter.ViewTypeItem<BaseAttrEditItem>> viewTypeItems = new ArrayList<>();
            final List<AttributeMeta> attrList = new ArrayList<>();
            final List<BaseAddon> addons = new ArrayList<>();
            // collectAttributes fills both lists from the owner; the rows then show all attributes
            // first and all addons after, in the order the lists were filled.
            TagUtils.collectAttributes(owner, attrList, addons);
            for (final AttributeMeta meta : attrList) {
                final String value = owner.getAttribute(meta);
                // The stored value is turned into a string with toStringSafe, and any error the
                // fragment keeps for this attribute is carried on the item.
                final BaseAttrEditItem item = new BaseAttrEditItem(meta, ObjectUtils.toStringSafe(value),
                    fragment.getAttrError(meta));
                final ValueType valueType = meta.getValueType();
                // INT, REAL and TEXT share the text holder; ARRAY, DICT and BOOL each get their
                // own holder, and any other value type falls back to CommonAttrEditHolder.
                if (ValueType.INT == valueType || ValueType.REAL == valueType || ValueType.TEXT == valueType) {
                    viewTypeItems.add(new MultiTypeAdapter.ViewTypeItem<>(TextAttrEditHolder.class, item));
                } else if (ValueType.ARRAY == valueType) {
                    viewTypeItems.add(new MultiTypeAdapter.ViewTypeItem<>(ArrayAttrEditHolder.class, item));
                } else if (ValueType.DICT == valueType) {
                    viewTypeItems.add(new MultiTypeAdapter.ViewTypeItem<>(DictAttrEditHolder.class, item));
                } else if (ValueType.BOOL == valueType) {
                    viewTypeItems.add(new MultiTypeAdapter.ViewTypeItem<>(BoolAttrEditHolder.class, item));
                } else {
                    viewTypeItems.add(new MultiTypeAdapter.ViewTypeItem<>(CommonAttrEditHolder.class, item));
                }
            }
            for (final BaseAddon addon : addons) {
                AddonObject addonObject = owner.getAddonObject(addon.getType());
                // An addon the owner has not applied yet has no addon object, so a new one is
                // built from its definition and the row can still be shown.
                if (addonObject == null) {
                    addonObject = new AddonObject(addon);
                }
                final AttrEditItem attr = new AttrEditItem(owner, addonObject);
                final Class<? extends ItemAdapter.ItemViewHolder> viewClass;
                // Every addon row uses TagAddonEditHolder, which createHolder builds with the
                // object cache and the addon listener.
                viewClass = TagAddonEditHolder.class;
                // The raw ViewTypeItem is used because addon rows carry AttrEditItem rather than
                // the BaseAttrEditItem the list type declares.
                viewTypeItems.add(new MultiTypeAdapter.ViewTypeItem(viewClass, attr));
            }
            return viewTypeItems;
        }

        /**
         * Every row type is wrapped in the same rect box layout, inflated without a parent so the
         * caller decides where it is attached.
         */
        @Override
        protected ViewGroup createContainer(
            @NonNull
            final Class<? extends ItemAdapter.ItemViewHolder<BaseAttrEditItem, ?>> viewClass,
            @NonNull
            final TagAttrEditPresenter presenter, @NonNull
            final LayoutInflater inflater) {
            return (ViewGroup) inflater.inflate(R.layout.common_rect_box, null);
        }

        /**
         * Holder classes are matched by identity against those used in buildItems. Returns null
         * when the page is gone or the class is not one of them; the text and bool holders are
         * created without the object cache.
         */
        @Override
        protected ItemAdapter.ItemViewHolder createHolder(
            @NonNull
            final Class viewClass,
            @NonNull
            final TagAttrEditPresenter presenter, @NonNull
            final ViewGroup container, @NonNull
            final ViewGroup.LayoutParams layoutParams) {
            final TagAttrEditPage controllerPage = (TagAttrEditPage) presenter.getOwner();
            if (controllerPage == null) {
                return null;
            }
            final TagEditFragment modelFragment = controllerPage.getModel();
            if (CommonAttrEditHolder.class == viewClass) {
                // Only the common holder receives the click listener, which reports value changes
                // through notifyValueChanged.
                return CommonAttrEditHolder.create(this, container, modelFragment.objectCache, this.clickListener);
            }
            if (ArrayAttrEditHolder.class == viewClass) {
                return ArrayAttrEditHolder.create(this, container, modelFragment.objectCache, this.valueListener);
            }
            if (DictAttrEditHolder.class == viewClass) {
                return DictAttrEditHolder.create(this, container, modelFragment.objectCache, this.dictListener);
            }
            if (BoolAttrEditHolder.class == viewClass) {
                return BoolAttrEditHolder.create(this, container, this.boolListener);
            }
            if (TextAttrEditHolder.class == viewClass) {
                return TextAttrEditHolder.create(this, container, this.textListener);
            }
            if (TagAddonEditHolder.class == viewClass) {
                return new TagAddonEditHolder<>(this, container, modelFragment.objectCache, this.refListener);
            }
            return null;
        }

        /**
         * Reads the item at the given position and sends its attribute and value to the page's
         * attribute editor, with a null value sent as an empty string.
         */
        private void notifyValueChanged(final int position) {
            final TagAttrEditPresenter presenter = getController();
            if (presenter == null) {
                return;
            }
            final TagAttrEditPage page = (TagAttrEditPage) presenter.getOwner();
            if (page == null) {
                return;
            }
            // When no item is found at the position, the edit is dropped.
            final BaseAttrEditItem attrItem = getItem(position);
            if (attrItem == null) {
                return;
            }
            final String value = attrItem.getValue();
            final String valueStr = value == null ? "" : String.valueOf(value);
            page.getAttrEditor().editAttr(attrItem.getAttr(), valueStr);
        }

        /**
         * Finds the holder that contains the clicked view and forwards its current adapter
         * position; a view no longer inside the list yields no holder and is ignored.
         */
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final TagAttrEditPresenter presenter = getController();
                if (presenter == null) {
                    return;
                }
                final RecyclerView origin = presenter.getRecyclerView();
                @SuppressWarnings("unchecked")
                final CommonAttrEditHolder
                    holder = (CommonAttrEditHolder) origin.findContainingViewHolder(v);
                if (holder == null) {
                    return;
                }
                TagAttrListAdapter.this.notifyValueChanged(holder.getAdapterPosition());
            }
        };

        /**
         * Forwards each add, edit or remove of an array entry to the page's array editor, together
         * with the attribute, the entry text and its index.
         */
        final ArrayAttrEditHolder.ArrayAttrCallback valueListener
            = new ArrayAttrEditHolder.ArrayAttrCallback() {
            @Override
            public void onAdd(
                @NonNull
                final AttributeMeta attr, final String listItem, final int index) {
                // Each callback bails out when the presenter or its page is gone, so edits made
                // while the page is detached are dropped.
                final TagAttrEditPresenter presenter = getController();
                if (presenter == null) {
                    return;
                }
                final TagAttrEditPage page = (TagAttrEditPage) presenter.getOwner();
                if (page == null) {
                    return;
                }
                page.getArrayEditor().addEntry(attr, listItem, index);
            }

            @Override
            public void onEdit(
                @NonNull
                final AttributeMeta attr, final String listItem, final int index) {
                final TagAttrEditPresenter presenter = getController();
                if (presenter == null) {
                    return;
                }
                final TagAttrEditPage page = (TagAttrEditPage) presenter.getOwner();
                if (page == null) {
                    return;
                }
                page.getArrayEditor().updateEntry(attr, listItem, index);
            }

            @Override
            public void onRemove(
                @NonNull
                final AttributeMeta attr, final String listItem, final int index) {
                final TagAttrEditPresenter presenter = getController();
                if (presenter == null) {
                    return;
                }
                final TagAttrEditPage page = (TagAttrEditPage) presenter.getOwner();
                if (page == null) {
                    return;
                }
                page.getArrayEditor().removeEntry(attr, listItem, index);
            }
        };
        final DictAttrEditHolder.ArrayAttrEditListener dictListener
            = new DictAttrEditHolder.ArrayAttrEditListener() {
        };
        /**
         * Saves each validated value right away through saveAttr and returns null on every path,
         * so this callback never supplies error text itself.
         */
        final TextAttrEditHolder.ValueValidator textListener
            = new TextAttrEditHolder.ValueValidator() {
            @Nullable
            @Override
            public String validate(final int position, final String value) {
                final TagAttrEditPresenter presenter = getController();
                if (presenter == null) {
                    return null;
                }
                final TagAttrEditPage page = (TagAttrEditPage) presenter.getOwner();
                if (page == null) {
                    return null;
                }
                final BaseAttrEditItem attrItem = getItem(position);
                if (attrItem == null) {
                    return null;
                }
                // saveAttr is called with false as its first argument and null as its last, the
                // same call the bool listener makes.
                page.saveAttr(false, attrItem.getAttr(), value, null);
                return null;
            }
        };

        /**
         * The checked state is formatted with the attribute's own value type before it is saved as
         * a string.
         */
        private final BoolAttrEditHolder.BoolAttrCallback boolListener
            = new BoolAttrEditHolder.BoolAttrCallback() {
            @Override
            public void onCheckedChange(
                @NonNull
                final AttributeMeta attr, final boolean checked) {
                final TagAttrEditPresenter presenter = getController();
                if (presenter == null) {
                    return;
                }
                final TagAttrEditPage page = (TagAttrEditPage) presenter.getOwner();
                if (page == null) {
                    return;
                }
                final String value = ValueType.formatValue(attr.getValueType(), Boolean.valueOf(checked));
                page.saveAttr(false, attr, value, null);
            }
        };
        private final TagAddonEditHolder.AddonListener refListener = new TagAddonEditHolder
            .AddonListener() {
            @Override
            public void onAddonToggled(@NonNull final BaseAddon addon, final boolean selected) {
                final TagAttrEditPresenter presenter = getController();
                if (presenter == null) {
                    return;
                }
                final TagAttrEditPage page = (TagAttrEditPage) presenter.getOwner();
                if (page == null) {
                    return;
                }

                page.applyAddon(addon, selected);
            }

            @Override
            public void onOverviewClick(@NonNull final AddonObject value) {
                final TagAttrEditPresenter presenter = getController();
                if (presenter == null) {
                    return;
                }
                final TagAttrEditPage page = (TagAttrEditPage) presenter.getOwner();
                if (page == null) {
                    return;
                }
                page.setListener(value);
            }
        };
    }
}
