/*
 * Shows one array-valued attribute as a titled box with one row per list entry, plus an add
 * button. On each bind the holder parses the attribute's serialized value into strings. Reference
 * and enum entries are resolved to objects through the shared tag cache or the book config and
 * drawn with an icon or thumbnail and text. Other entries get formatted text. Every row's edit and
 * remove buttons, and the add button, report to the callback with the attribute, the whole
 * serialized value and an entry index, and rows are rebuilt from scratch on every bind so nothing
 * from a previous item survives recycling.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookFileItem;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;
import java.util.List;

import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.model.ValueType;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.MediaType;
import org.melvario.util.ObjectUtils;

public class ArrayAttrEditHolder<A extends ListPresenter<BaseAttrEditItem, ?, ?>>
        extends ItemAdapter.ItemViewHolder<BaseAttrEditItem, A> {

    private final TextView titleView;
    private final View addButton;
    private final LinearLayout editorBox;
    /**
     * Resolved tag objects keyed by entry string; lookups here also write back, so one resolution
     * serves later binds.
     */
    private final TagCache tagCache;
    /**
     * Receives add, edit and remove requests; the holder never changes the value itself.
     */
    private final ArrayAttrCallback listener;

    public ArrayAttrEditHolder(@NonNull A parent, @NonNull ViewGroup parentGroup, @NonNull TagCache tagCache,
            @NonNull ArrayAttrCallback listener) {
        super(parent, parentGroup, R.layout.tag_array_attr_edit_box);
        this.tagCache = tagCache;
        this.listener = listener;
        titleView = findView(itemView, R.id.tag_attr_edit_title);
        addButton = findView(itemView, R.id.tag_array_attr_editor_add);
        editorBox = findView(itemView, R.id.tag_array_attr_editor_box);
    }

    public static <A extends ListPresenter<BaseAttrEditItem, ?, ?>> ArrayAttrEditHolder<A> create(@NonNull A parent,
            @NonNull ViewGroup parentGroup, @NonNull TagCache tagCache, @NonNull ArrayAttrCallback listener) {
        return new ArrayAttrEditHolder<>(parent, parentGroup, tagCache, listener);
    }

    @Override
    protected boolean bindItemWithController(@NonNull final BaseAttrEditItem item, @NonNull LayoutInflater inflater,
            @NonNull ModelHost model, @NonNull ModelView view) {
        final AttributeMeta attr = item.getAttr();
        final ValueType valueType = attr.getValueType();
        // Clears rows left from the previously bound item, since this holder is recycled.
        editorBox.removeAllViews();
        // Leaves the add button inert for the early exits below; setting a click listener later
        // makes the view clickable again.
        addButton.setClickable(false);
        addButton.setOnClickListener(null);
        // Non-array attributes get an empty box with no title and no add action.
        if (ValueType.ARRAY != valueType) {
            return true;
        }
        // The cast assumes the hosting view is a book page; its book supplies the config and
        // caches used for entries.
        final BookDependentPage page = (BookDependentPage) view;
        if (page.getHostActivity() == null) {
            return true;
        }
        if (getOwner() == null) {
            return true;
        }
        final BookAccessor accessor = page.getBook();
        titleView.setText(attr.getName());
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index -1 marks an append rather than a position in the list.
                listener.onAdd(item.attr, item.getValue(), -1);
            }
        });
        final ValueType entryType = attr.getEntryType();
        // For example, a value that parses to three strings produces three rows with indexes 0, 1
        // and 2.
        final List<String> stringList = TagUtils.ListJson.parseList(item.getValue());
        for (int i = 0, count = stringList.size(); i < count; i++) {
            final String text = stringList.get(i);
            final ArrayItemHolder holder = new ArrayItemHolder(inflater);
            boolean success;
            // Reference and enum entries are looked up as objects; every other entry type is only
            // formatted as text.
            if (ValueType.REFERENCE == entryType || ValueType.ENUM == entryType) {
                success = bindItem(page, attr, text, accessor, holder);
            } else {
                success = bindTagText(attr, text, holder);
            }
            // An entry that cannot be resolved stops the loop, so it and every later entry are
            // left out while rows already added stay; this exit returns true like the early exits
            // above.
            if (!success) {
                return true;
            }
            // Appends the row at full width and content height.
            editorBox.addView(holder.row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Copies the loop counter into a final local so each row's listeners report their own
            // position.
            final int index = i;
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the full serialized value, not the entry text, so the receiver must
                    // parse the list again to locate the entry by index.
                    listener.onEdit(item.attr, item.getValue(), index);
                }
            });
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRemove(item.attr, item.getValue(), index);
                }
            });
        }
        // Only a bind that adds every entry reaches here and returns false.
        return false;
    }

    /**
     * Plain text rows carry no icon, so the icon view is removed from the layout.
     */
    private void setItemText(@NonNull ArrayItemHolder holder, String text) {
        holder.textView.setText(text);
        holder.iconView.setVisibility(View.GONE);
    }

    /**
     * Formats using the attribute's logic type, entry type, format and unit; nothing here can
     * fail, so it always returns true.
     */
    private boolean bindTagText(@NonNull AttributeMeta attr, String value, @NonNull ArrayItemHolder holder) {
        setItemText(holder, TagUtils.formatValue(itemView.getContext(), attr.getLogicType(), attr.getEntryType(),
                attr.getValueFormat(), attr.getValueUnit(), value));
        return true;
    }

    /**
     * Looks the entry up first in the tag cache, then in the book config, and returns false only
     * when both miss. A found object is stored back in the cache and drawn as an object row, a
     * file row, or, for any other kind, a local error message.
     */
    private boolean bindItem(@NonNull BookDependentPage page, @NonNull AttributeMeta attr, String value,
            BookAccessor accessor, @NonNull ArrayItemHolder holder) {
        MutableObject.MutableObjectHolder object = tagCache.getTag(value);
        if (object == null) {
            object = accessor.getBookConfig().findTyped(value);
        }
        if (object == null) {
            return false;
        }
        tagCache.putTag(value, object);
        if (DynamicObject.class.isInstance(object)) {
            bindObjectItem(holder, page, accessor, (DynamicObject) object);
            return true;
        }
        if (BookFileItem.class.isInstance(object)) {
            bindFileItem(holder, page, accessor, (BookFileItem) object);
            return true;
        }
        setItemText(holder, page.getString(R.string.tip_LocalError_desc));
        return true;
    }

    private void bindObjectItem(@NonNull ArrayItemHolder holder, @NonNull BookDependentPage page,
            @NonNull BookAccessor accessor, @NonNull DynamicObject object) {
        final LayerManager layerManager = accessor.getRatingConfig().getStore();
        // Both renderer checks run before drawing so that the icon can take precedence over the
        // marker.
        final boolean hasIcon = layerManager.containsFeature(RendererType.ICON, object);
        final boolean hasMarker = layerManager.containsFeature(RendererType.MARKER, object);
        holder.iconView.setVisibility(View.VISIBLE);
        if (hasIcon) {
            // The icon renderer wins when both exist; the marker is used only without an icon, and
            // with neither the icon view stays gone.
            accessor.getCache().bindImage(page.getHostActivity(), object, RendererType.ICON, holder.iconView,
                    View.GONE);
        } else if (hasMarker) {
            accessor.getCache().bindImage(page.getHostActivity(), object, RendererType.MARKER, holder.iconView,
                    View.GONE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
        final String iconText = TagUtils.toText(object);
        // Prefers the object's own text; when it is empty, a label built from the book and tag
        // cache is shown instead.
        if (!ObjectUtils.isEmpty(iconText)) {
            holder.textView.setText(iconText);
        } else {
            holder.textView.setText(TagUtils.buildItemText(accessor, itemView.getContext(), object, tagCache));
        }
        holder.textView.setVisibility(View.VISIBLE);
    }

    private void bindFileItem(@NonNull ArrayItemHolder holder, @NonNull BookDependentPage page,
            @NonNull BookAccessor accessor, @NonNull BookFileItem fileItem) {
        // Only JPEG and PNG image files get a picture; any other file type shows a message naming
        // its suffix.
        if (MediaType.IMAGE != fileItem.getFileType().getTopType() || (BookFileType.JPEG != fileItem.getFileType() &&
                BookFileType.PNG != fileItem.getFileType())) {
            setItemText(holder, page.getString(R.string.BookFileType_unsupported, fileItem.getFileType().getSuffix()));
            return;
        }
        // Image rows show only the picture, so the text view is hidden.
        holder.textView.setVisibility(View.GONE);
        holder.iconView.setVisibility(View.VISIBLE);
        final EncryptedBook book = accessor.getBook();
        String path = ThumbnailPaths.getIconPath(book, fileItem, ThumbnailUtil.thumbnailSize);
        // The thumbnail check runs only when the thumbnail file is missing, because the first test
        // short-circuits.
        if (!new File(path).exists() && !ThumbnailUtil.isThumbnailReady(BookFileUtil.getItemFilePath(book, fileItem),
                path, ThumbnailUtil.thumbnailSize, false)) {
            // fallback to original file if icon does not exist and create
            // failed
            path = BookFileUtil.getItemFilePath(book, fileItem);
        }
        final File imageFile = new File(path);
        holder.iconView.setImageURI(Uri.fromFile(imageFile));
    }

    /**
     * Inner class so it can use the outer holder's findView; the row is inflated with no parent
     * and receives its layout params when added to the box.
     */
    class ArrayItemHolder {

        private final View row;
        private final TextView textView;
        private final View editButton;
        private final View removeButton;
        private final ImageView iconView;

        ArrayItemHolder(LayoutInflater inflater) {
            row = inflater.inflate(R.layout.tag_array_attr_edit_item, null);
            textView = findView(row, R.id.tag_array_attr_editor_text_view);
            editButton = findView(row, R.id.tag_array_attr_editor_edit_btn);
            removeButton = findView(row, R.id.tag_array_attr_editor_remove_btn);
            iconView = findView(row, R.id.tag_array_attr_editor_icon_view);
        }
    }

    /**
     * Each method gets the attribute, its whole serialized list value and the entry index, or -1
     * from the add button.
     */
    public interface ArrayAttrCallback {

        void onAdd(@NonNull AttributeMeta attr, String value, int index);

        void onEdit(@NonNull AttributeMeta attr, String value, int index);

        void onRemove(@NonNull AttributeMeta attr, String value, int index);
    }
}
