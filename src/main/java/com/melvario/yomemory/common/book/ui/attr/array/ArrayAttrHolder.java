/*
 * Shows an array-valued attribute as a grid inside an attribute list row. onBind looks up the
 * value limit from getValueLimit1 and picks one of four grid adapters: a four-column icon grid or
 * a one-column image list for entries that name objects of a class or addon, a three-column file
 * grid for file entries, and a one-column text list for anything else. Each adapter turns the
 * attribute's string ids into items when it is built. Objects and files are resolved through the
 * shared TagCache, falling back to the book config and caching what it finds. Taps on object or
 * file cells go to the AttrActionListener given to the holder.
 */
package com.melvario.yomemory.common.book.ui.attr.array;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrActionListener;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItemView;
import com.melvario.yomemory.common.book.ui.attr.text.TextAttrHolder;
import com.melvario.yomemory.common.book.ui.attr.text.TextPhoneAttrHolder;
import com.melvario.yomemory.common.book.ui.tag2.TagIconView;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.widget.TagItemView;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.addon.ObjectType;

import java.util.ArrayList;

import org.melvario.model.AttributeMeta;
import org.melvario.model.AttributeSpec;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.ValueType;
import org.melvario.model.YoClass;
import org.melvario.addon.BaseAddon;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.MimeType.ContactMimeType;

/**
 * Row holder for an AttrItem.ListAttr. Its layout holds the grid, an empty-state view and an arrow
 * view that is shown only when the grid has more than one column.
 */
public class ArrayAttrHolder extends AttrItemView<AttrItem.ListAttr> {

    /**
     * Cache of resolved objects by id. It is handed to every grid adapter, and onBind also reads
     * it directly when choosing icon mode for addon entries.
     */
    @NonNull
    private final TagCache tagAttr;

    @NonNull
    private final AttrActionListener listener;
    private final GridView gridView;
    private final View emptyView;
    private final View arrowView;

    public ArrayAttrHolder(@NonNull DataSource adapter, @NonNull ViewGroup parent,
                           @NonNull TagCache tagCache, @NonNull AttrActionListener listener) {
        super(adapter, parent, R.layout.attr_array_item);
        tagAttr = tagCache;
        this.listener = listener;
        // The three views are looked up once here and reused by every onBind of this holder.
        gridView = (GridView) findView(itemView, R.id.tag_attr_array_box);
        emptyView = findView(itemView, R.id.tag_attr_array_empty);
        arrowView = findView(itemView, R.id.tag_attr_array_arrow);
    }

    @Override
    protected int getTitleResId() {
        return R.id.tag_attr_name;
    }

    @Override
    public boolean onBind(@NonNull AttrItem.ListAttr data, @NonNull ModelHost host,
                        @NonNull ModelView view) {
        // The ModelView must be a BookScreen; any other view makes this cast throw.
        final BookScreen screen = (BookScreen) view;
        final Activity activity = screen.provideActivity();
        // Without an activity nothing is bound and true is returned, so the grid keeps whatever
        // the previous bind left in it.
        if (activity == null) {
            return true;
        }
        final BookAccessor accessor = screen.getBook();
        // An empty list shows only the empty view; the grid's adapter and click listener are left
        // as they were and only hidden.
        if (data.getData().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
            return false;
        }
        emptyView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        ArrayGridAdapter<?> adapter = null;
        boolean clickable = false;
        final LayerManager layerManager = accessor.getRatingConfig().getStore();
        final ClassManager classManager = accessor.getRootNode();
        final String valueLimit = data.getSource().getValueLimit1();
        final int size = data.getData().size();
        // The same value limit string is tried as a class and as an addon code. The branches below
        // test the class first, then the addon, then the file object type code, and otherwise fall
        // back to text.
        final YoClass objClass = classManager.findClass(new String[]{valueLimit});
        final BaseAddon objAddon = classManager.findAddonByCode(valueLimit);
        if (objClass != null) {
            LayerItemHolder layerItem = layerManager
                    .findLayerItemByKind(RendererType.ICON, objClass);
            // A class with an icon layer gets the four-column icon grid only for two or more
            // entries. Example: 3 entries with an icon layer give IconGridAdapter, while 1 entry,
            // or any count without an icon layer, gives ImageGridAdapter.
            if (layerItem != null && size > 1) {
                adapter = new IconGridAdapter(host, activity, accessor, tagAttr, data);
            } else {
                adapter = new ImageGridAdapter(host, activity, accessor, tagAttr, data);
            }
            clickable = true;
        } else if (objAddon != null) {
            // icon grid only if every class of the addon, or else every listed object, has an icon layer
            boolean iconMode = false;
            // With a single entry iconMode stays false, so a lone addon entry always uses the
            // image list. If the addon has no classes, the loop never runs and iconMode stays
            // true.
            if (size > 1) {
                iconMode = true;
                for (YoClass aClass : classManager.findClassesWithAddon(objAddon.getCode())) {
                    LayerItemHolder layerItem = layerManager
                            .findLayerItemByKind(RendererType.ICON, aClass);
                    if (layerItem == null) {
                        iconMode = false;
                        break;
                    }
                }
                if (!iconMode) {
                    iconMode = true;
                    for (String id : data.getData()) {
                        MutableObjectHolder cd = tagAttr.getTag(id);
                        // An id not yet in the cache ends icon mode. This check does not fall back
                        // to the book config the way parseObject does.
                        if (null == cd) {
                            iconMode = false;
                            break;
                        }
                        LayerItemHolder layerItem = layerManager
                                .findLayerItemByKind(RendererType.ICON, cd.getObject().getEntity());
                        if (null == layerItem) {
                            iconMode = false;
                            break;
                        }
                    }
                }
            }
            if (iconMode) {
                adapter = new IconGridAdapter(host, activity, accessor, tagAttr, data);
            } else {
                adapter = new ImageGridAdapter(host, activity, accessor, tagAttr, data);
            }
            clickable = true;
        } else if (ObjectUtils.equalsLoosely(ObjectType.FILE.getCode(), valueLimit)) {
            adapter = new FileGridAdapter(host, activity, accessor, tagAttr, data);
            clickable = true;
        } else {
            // Any other value limit gets a one-column text list with no tap handling.
            adapter = new TextGridAdapter(host, activity, accessor, tagAttr, data);
        }
        // The arrow shows only for multi-column grids, that is the icon grid (4) and the file grid
        // (3).
        if (adapter.columnCount <= 1) {
            arrowView.setVisibility(View.GONE);
        } else {
            arrowView.setVisibility(View.VISIBLE);
        }
        gridView.setNumColumns(adapter.columnCount);
        gridView.setAdapter(adapter);
        if (!clickable) {
            // The listener is cleared so that a GridView reused from an earlier clickable bind
            // does not keep its old handler.
            gridView.setOnItemClickListener(null);
        } else {
            // Effectively-final copy of the adapter so the anonymous listener can capture it.
            final ArrayGridAdapter<?> finalAdapter = adapter;
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position,
                                        long id) {
                    // Padding cells hold null, so the null checks below ignore taps on them.
                    // Example: a four-column icon grid with 2 entries has null at positions 0 and
                    // 1, so only taps on 2 and 3 open a detail.
                    if (ObjectGridAdapter.class.isInstance(finalAdapter)) {
                        final DynamicObject item =
                                (DynamicObject) ((ObjectGridAdapter) finalAdapter).getItem(position);
                        if (item == null) {
                            return;
                        }
                        listener.openTagDetail(item);
                    } else if (FileGridAdapter.class.isInstance(finalAdapter)) {
                        final FileBookItem item =
                                (FileBookItem) ((FileGridAdapter) finalAdapter).getItem(position);
                        if (item == null) {
                            return;
                        }
                        listener.openBookEntry(item);
                    }
                }
            });
        }
        // false after a full bind; true is returned only when no activity was available.
        return false;
    }

    /**
     * Base of the four grid adapters. It builds the whole item list in its constructor, so later
     * changes to the attribute's data only show once onBind makes a new adapter. It also serves as
     * the DataSource for holders created inside cells.
     */
    private abstract class ArrayGridAdapter<D> extends BaseAdapter implements
            DataSource {

        @NonNull
        final ModelHost host;
        @NonNull
        final Activity activity;
        @NonNull
        final BookAccessor accessor;
        @NonNull
        final AttrItem.ListAttr attr;
        /**
         * Fixed by each subclass: 4 for icons, 3 for files, 1 for images and text. onBind reads it
         * to set the grid's column count and the arrow.
         */
        final int columnCount;
        @NonNull
        final TagCache tagCache;

        /**
         * Holds the null padding cells first, then one parsed entry per data id in the original
         * order.
         */
        final ArrayList<D> items;
        @NonNull
        final AttributeSpec attrSpec;

        /**
         * The host given at construction serves as this data source's controller.
         */
        @Nullable
        @Override
        public Object getController() {
            return getHost();
        }

        public ArrayGridAdapter(@NonNull ModelHost host, @NonNull Activity activity,
                                @NonNull BookAccessor accessor, @NonNull TagCache tagCache,
                                @NonNull AttrItem.ListAttr attr, int columnCount) {
            // A missing entry type is logged with a freshly made exception to carry a stack trace,
            // and then treated as TEXT.
            ValueType valType = attr.getSource().getEntryType();
            if (valType == null) {
                final RuntimeException cause = new RuntimeException("array entry value type not " +
                        "assigned");
                LogUtil.warn("ArrayAttrVH", "array entry value type not assigned", cause);
                valType = ValueType.TEXT;
            }
            this.host = host;
            this.activity = activity;
            this.accessor = accessor;
            this.attr = attr;
            this.columnCount = columnCount;
            this.tagCache = tagCache;
            // The capacity covers the largest possible list: every entry plus up to columnCount
            // padding cells.
            this.items = new ArrayList<>(attr.getData().size() + columnCount);
            // pad with empty cells when there are fewer entries than columns
            if (columnCount > 1) {
                // Example: 4 columns and 1 entry give 3 null cells followed by the entry, 4 cells
                // in all. With 4 or more entries no padding is added.
                int columns = columnCount - attr.getData().size();
                if (columns > 0) {
                    for (int i = 0; i < columns; i++) {
                        items.add(null);
                    }
                }
            }
            // This runs after host, accessor and tagCache are assigned, because parseObject and
            // parseFile read them. A parse that throws escapes the constructor, so one
            // unresolvable id fails the whole bind.
            for (int i = 0, size = attr.getData().size(); i < size; i++) {
                items.add(parseItem(attr.getData().get(i)));
            }
            AttributeMeta attrDef = attr.getSource();
            // attrSpec is built from the attribute meta with an empty name and the entry value
            // type, so each cell holder treats one entry as a single plain value.
            attrSpec = new AttributeSpec(attrDef);
            attrSpec.setName("");
            attrSpec.setValueType(valType);
        }

        @Nullable
        public ModelHost getHost() {
            return host;
        }

        @Override
        public int getCount() {
            return size();
        }

        /**
         * The count includes the padding cells.
         */
        public final int size() {
            return items.size();
        }

        @Override
        public final D getItem(int position) {
            return items.get(position);
        }

        protected abstract D parseItem(@NonNull String id);

        @Override
        public final long getItemId(int position) {
            return position;
        }
    }

    /**
     * Extends the raw ArrayGridAdapter, so getItem returns Object and callers cast it to
     * DynamicObject.
     */
    private abstract class ObjectGridAdapter extends ArrayGridAdapter {

        @Override
        protected Object parseItem(@NonNull String id) {
            return parseObject(id);
        }

        public ObjectGridAdapter(@NonNull ModelHost host, @NonNull Activity activity,
                                 @NonNull BookAccessor accessor, @NonNull TagCache tagCache,
                                 @NonNull AttrItem.ListAttr attr, int columnCount) {
            super(host, activity, accessor, tagCache, attr, columnCount);
        }

        /**
         * Looks in the TagCache first, then in the book config, and stores a config hit in the
         * cache so later lookups find it, including onBind's icon check. Throws when the id is
         * found nowhere or is not a DynamicObject; a config hit of the wrong type is still cached
         * before the throw.
         */
        protected final DynamicObject parseObject(@NonNull String id) {
            MutableObjectHolder objectHolder = tagCache.getTag(id);
            if (objectHolder == null) {
                objectHolder = accessor.getBookConfig().findTyped(id);
                if (objectHolder == null) {
                    throw new RuntimeException("array data contains a invalid item: " + id);
                }
                tagCache.putTag(id, objectHolder);
            }
            if (!DynamicObject.class.isInstance(objectHolder)) {
                throw new RuntimeException("array data contains a non-YoObject item: " + id);
            }
            return (DynamicObject) objectHolder;
        }
    }

    /**
     * Four-column grid of object entries, with each cell drawn by a TagItemView.
     */
    private class IconGridAdapter extends ObjectGridAdapter {

        public IconGridAdapter(@NonNull ModelHost host, @NonNull Activity activity,
                               @NonNull BookAccessor accessor, @NonNull TagCache tagCache,
                               @NonNull AttrItem.ListAttr attr) {
            super(host, activity, accessor, tagCache, attr, 4);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DynamicObject item = (DynamicObject) getItem(position);
            final TagItemView holder;
            if (convertView == null) {
                holder = new TagItemView(activity, false);
            } else {
                holder = (TagItemView) convertView.getTag();
            }
            return holder.bindTag(accessor, item);
        }
    }

    /**
     * One-column list that shows each id string as the entry's text.
     */
    private class TextGridAdapter extends ArrayGridAdapter {

        public TextGridAdapter(@NonNull ModelHost host, @NonNull Activity activity,
                               @NonNull BookAccessor accessor, @NonNull TagCache tagCache,
                               @NonNull AttrItem.ListAttr attr) {
            super(host, activity, accessor, tagCache, attr, 1);
        }

        @Override
        protected Object parseItem(@NonNull String id) {
            return parseText(id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns no view when the host or its owner is gone.
            final ModelHost host = getHost();
            if (host == null) {
                return null;
            }
            final ModelView view = host.getOwner();
            if (view == null) {
                return null;
            }
            final View retView;
            final AttrItemView holder;
            if (convertView == null) {
                // The logic type of attrSpec picks the holder: a phone key gets
                // TextPhoneAttrHolder and anything else gets TextAttrHolder. Both are built on an
                // inflated empty box and take this adapter as their DataSource.
                final String subType = attrSpec.getLogicType().getKey();
                if (ObjectUtils.equalsLoosely(ContactMimeType.PHONE.getKey(), subType)) {
                    holder = new TextPhoneAttrHolder(true, this,
                            (ViewGroup) LayoutInflater.from(activity).inflate(R.layout
                                    .common_empty_box, null));
                } else {
                    holder = new TextAttrHolder(true, this,
                            (ViewGroup) LayoutInflater.from(activity).inflate(R.layout
                                    .common_empty_box, null));
                }
                retView = holder.itemView;
                // Storing the holder in the view's tag lets the recycled branch below reuse it.
                retView.setTag(holder);
            } else {
                retView = convertView;
                holder = (AttrItemView) convertView.getTag();
            }
            // A one-column grid has no padding, so getItem always yields one of the attribute's
            // strings here.
            holder.onBind(new AttrItem.IntAttr(attrSpec, (String) getItem(position)), host, view);
            return retView;
        }

        /**
         * Ids are kept unchanged as the text to display.
         */
        protected String parseText(@NonNull String id) {
            return id;
        }
    }

    /**
     * One-column list of object entries, each drawn by a TagAttrHolder as a full attribute row.
     * The host's owner must be a BookDependentPage.
     */
    private class ImageGridAdapter extends ObjectGridAdapter {

        public ImageGridAdapter(@NonNull ModelHost host, @NonNull Activity activity,
                                @NonNull BookAccessor accessor, @NonNull TagCache tagCache,
                                @NonNull AttrItem.ListAttr attr) {
            super(host, activity, accessor, tagCache, attr, 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ModelHost host = getHost();
            if (host == null) {
                return null;
            }
            final BookDependentPage page = (BookDependentPage) host.getOwner();
            if (page == null) {
                return null;
            }
            final DynamicObject item = (DynamicObject) getItem(position);
            final View retView;
            final TagAttrHolder holder;
            if (convertView == null) {
                // The listener given to each cell ignores openObjectDetail, so class-detail
                // requests from a cell do nothing; other actions keep BaseActionListener's
                // handling for the page.
                holder = new TagAttrHolder(true, this,
                        (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.common_empty_box, null),
                        tagCache, new AttrActionListener.BaseActionListener(page, false) {
                    @Override
                    public void openObjectDetail(@NonNull YoClass item) {

                    }
                }
                );
                retView = holder.itemView;
                retView.setTag(holder);
            } else {
                retView = convertView;
                holder = (TagAttrHolder) convertView.getTag();
            }
            // A single column means no padding, so the position equals the entry's index in the
            // attribute data.
            holder.onBind(new ArrayItem.ObjectArrayItem(attrSpec, item, position), host, page);
            return retView;
        }
    }

    /**
     * Three-column grid of file entries, with each cell drawn by a TagIconView.
     */
    private class FileGridAdapter extends ArrayGridAdapter {

        public FileGridAdapter(@NonNull ModelHost host, @NonNull Activity activity,
                               @NonNull BookAccessor accessor, @NonNull TagCache tagCache,
                               @NonNull AttrItem.ListAttr attr) {
            super(host, activity, accessor, tagCache, attr, 3);
        }

        @Override
        protected Object parseItem(@NonNull String id) {
            return parseFile(id);
        }

        /**
         * Uses the same cache-then-config lookup and caching as parseObject, but requires a
         * FileBookItem and throws for anything else.
         */
        protected final FileBookItem parseFile(@NonNull String id) {
            MutableObjectHolder objectHolder = tagCache.getTag(id);
            if (objectHolder == null) {
                objectHolder = accessor.getBookConfig().findTyped(id);
                if (objectHolder == null) {
                    throw new RuntimeException("array data contains a invalid item: " + id);
                }
                tagCache.putTag(id, objectHolder);
            }
            if (!FileBookItem.class.isInstance(objectHolder)) {
                throw new RuntimeException("array data contains a non-FileItem item: " + id);
            }
            return (FileBookItem) objectHolder;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Padding positions pass a null item to bind.
            final FileBookItem item = (FileBookItem) getItem(position);
            TagIconView holder;
            if (convertView == null) {
                holder = new TagIconView(activity);
            } else {
                holder = (TagIconView) convertView.getTag();
            }
            return holder.bind(accessor, item);
        }
    }
}
