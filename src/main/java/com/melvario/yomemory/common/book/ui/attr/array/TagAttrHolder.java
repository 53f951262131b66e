/*
 * Binds one object element of an array attribute into a row with a title from the element's name,
 * an image or a text summary, and a detail button that passes the object to the listener. The
 * constructor looks up the row's views once, and onBind repaints them on every bind, so each
 * visibility and text it touches is reset for a reused holder. Which image is shown depends on the
 * feature checks of the book's layer manager, in the order icon, marker, inner, with a text
 * summary when none applies. When hideIndent is set, the title is hidden and the value view shows
 * the object's plain text.
 */
package com.melvario.yomemory.common.book.ui.attr.array;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrActionListener;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.marker.RendererFactory;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.model.DynamicObject;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.DataSource;

/**
 * ViewHolder for a TAG object item of an array attribute.
 */
public class TagAttrHolder extends ArrayItemHolder<ArrayItem.ObjectArrayItem> {

    /**
     * Receives the currently bound object when the detail button is clicked.
     */
    @NonNull
    private final AttrActionListener clickListener;

    /**
     * Besides hiding the indent in the constructor, this makes onBind hide the title and replace
     * the value text with the object's own text.
     */
    private final boolean hideIndent;

    private final TagCache tag;

    private final View detailButton;

    private final SimpleDraweeView iconView;

    private final TextView valueView;

    private final View indentView;

    /**
     * constructor
     *
     * @param hideIndent    true to hide indent
     * @param dataSource    data source
     * @param parent        root view
     * @param tag           tag cache
     * @param clickListener listener for the detail button
     */
    public TagAttrHolder(final boolean hideIndent, @NonNull final DataSource dataSource,
                         @NonNull final ViewGroup parent,
                         @NonNull final TagCache tag,
                         @NonNull final AttrActionListener clickListener) {
        super(dataSource, parent, R.layout.attr_yo_item);
        this.hideIndent = hideIndent;
        this.tag = tag;
        this.clickListener = clickListener;
        this.detailButton = findView(itemView, R.id.tag_attr_detail_btn);
        this.iconView = (SimpleDraweeView) findView(itemView, R.id.tag_attr_icon);
        this.valueView = (TextView) findView(itemView, R.id.tag_attr_value);
        this.indentView = findView(itemView, R.id.tag_attr_indent);
        // Only visibility is changed here; onBind still sets the indent's width on every bind.
        if (hideIndent) {
            // hide the indent view
            findView(itemView, R.id.tag_attr_indent).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBind(@NonNull final ArrayItem.ObjectArrayItem item, @NonNull final ModelHost host,
                        @NonNull final ModelView modelView) {
        final BookScreen page = (BookScreen) modelView;
        final Activity activity = page.provideActivity();
        // With no activity, onBind returns true before any view is touched or any listener is set.
        if (activity == null) {
            return true;
        }
        final BookAccessor book = page.getBook();
        final DynamicObject object = item.getData();

        // A new listener is set on each bind so that a click reports the object bound now, not one
        // from an earlier use of this holder.
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                clickListener.openTagDetail(object);
            }
        });

        final LayerManager layerManager = book.getRatingConfig().getStore();
        // The three feature checks are read once, and the if chain below uses them in priority
        // order, so an object with both icon and marker features shows the icon.
        final boolean showIcon = layerManager.containsFeature(RendererType.ICON, object);
        final boolean showMarker = layerManager.containsFeature(RendererType.MARKER, object);
        final boolean showInner = layerManager.containsFeature(RendererType.INNER, object);

        // Sets the indent to twice the dimension resource on every bind.
        final ViewGroup.LayoutParams layoutParams = indentView.getLayoutParams();
        //noinspection ConstantConditions
        layoutParams.width = itemView.getContext().getResources()
                .getDimensionPixelOffset(R.dimen.tag_attr_indent) * 2;
        indentView.setLayoutParams(layoutParams);

        final String name = TagUtils.ListJson.getNameOrDefault(itemView.getContext(), item.getData(),
                item.getIndex(), item.getSource().getValueUnit());
        titleView.setText(name);

        // Resets state from a previous bind, where the icon may have been hidden or text may have
        // been set.
        iconView.setVisibility(View.VISIBLE);
        valueView.setText(null);

        final boolean hasValue;

        final RendererFactory renderer = book.getCache();
        // The renderer's boolean result becomes hasValue, and View.GONE is passed through to it
        // with the icon view.
        if (showIcon) {
            hasValue = renderer.bindImage(activity, object, RendererType.ICON, iconView,
                    View.GONE);
        } else if (showMarker) {
            hasValue = renderer.bindImage(activity, object, RendererType.MARKER, iconView,
                    View.GONE);
        } else if (showInner) {
            hasValue = renderer.bindInnerImage(activity, object, iconView, View.GONE, null);
        } else {

            // No image feature applies, so the icon is hidden and a text summary is built from the
            // book, the object and the tag cache.
            iconView.setVisibility(View.GONE);

            final String text = TagUtils.buildItemText(book, itemView.getContext(), object, tag);
            valueView.setText(text);

            hasValue = false;
        }
        // The value text shows only when no image was bound: a successful icon bind hides it, and
        // the text fallback shows it.
        valueView.setVisibility(hasValue ? View.GONE : View.VISIBLE);

        // without indent, the title is hidden and the object's text is shown in the value view
        if (hideIndent) {
            titleView.setVisibility(View.GONE);
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(TagUtils.toText(object));
        }

        return false;
    }

    @Override
    protected int getTitleResId() {
        return R.id.tag_attr_name;
    }
}
