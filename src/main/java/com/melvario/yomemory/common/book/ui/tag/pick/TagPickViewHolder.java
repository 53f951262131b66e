/*
 * Builds the grid cells of the tag picker. The static create method always returns a
 * TagPickGridItemHolder, which inflates the grid item layout, looks up an image, a text label and
 * a radio or check box, and on each bind shows the tag as either a rendered image or a text label.
 * Whether an image is drawn depends on which features the book's rating store holds for the tag,
 * and the selection control found in the constructor is handed back through getSelector.
 */
package com.melvario.yomemory.common.book.ui.tag.pick;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookOwner;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.ui.pick.PickAdapter;
import com.melvario.yomemory.common.ui.pick.PickItem;
import com.melvario.yomemory.common.ui.pick.PickModel;
import com.melvario.yomemory.common.ui.pick.PickSelection;
import com.melvario.yomemory.common.ui.pick.PickViewHolder;

import org.melvario.model.DynamicObject;
import org.melvario.ui.ViewBinder;
import org.melvario.ui.Selectable2;

public abstract class TagPickViewHolder<M extends PickSelection<BookItemDescriptor> & BookOwner, V extends
        PickItem<BookItemDescriptor, M>, A extends PickAdapter<BookItemDescriptor, DynamicObject, M,
        V, ?>> extends PickViewHolder<BookItemDescriptor, DynamicObject, M, V, A> {


    /**
     * The selectable flag is passed through unchanged and later chooses which selection control
     * the cell binds.
     */
    public static <M extends PickModel<BookItemDescriptor> & BookOwner,
            V extends PickItem<BookItemDescriptor, M>, A extends PickAdapter<BookItemDescriptor, DynamicObject, M,
                    V, ?>> TagPickGridItemHolder<M, V, A> create(
            @NonNull final A adapter,
            final boolean selectable, @NonNull final ViewGroup parent) {
        return new TagPickGridItemHolder<M, V, A>(adapter, selectable, parent);
    }


    /**
     * The layout id lets each subclass pick its own cell layout; the base constructor takes the
     * same values in a different order.
     */
    protected TagPickViewHolder(@NonNull final A adapter,
                                final boolean selectable, @NonNull final ViewGroup parent, final int layoutId) {
        super(adapter, parent, layoutId, selectable);
    }

    public static class TagPickGridItemHolder<M extends PickSelection<BookItemDescriptor> & BookOwner,
            V extends PickItem<BookItemDescriptor, M>, A extends PickAdapter<BookItemDescriptor,
                    DynamicObject, M, V, ?>>
            extends TagPickViewHolder<M, V, A> {

        private final SimpleDraweeView imageView;
        private final TextView textView;
        private final Selectable2 checkable;

        protected TagPickGridItemHolder(
                @NonNull final A adapter, final boolean selectable, @NonNull final ViewGroup parent) {
            super(adapter, selectable, parent, R.layout.tag_pick_object_grid_item);
            imageView = findView(itemView, R.id.tag_pick_grid_item_image);
            textView = findView(itemView, R.id.tag_pick_grid_item_text);
            // Both control ids are looked up in the same item view, and the selectable flag
            // decides which of the two is bound.
            checkable = ViewBinder.fromRadioOrCheckBox(itemView, selectable, R.id.tag_pick_grid_item_radio,
                    R.id.tag_pick_grid_item_check);
        }

        /**
         * Chooses the first renderer type for which the book's store holds a feature for this tag,
         * checking ICON, then MARKER, then INNER. For example, a tag with both a marker and an
         * inner feature is drawn as MARKER.
         */
        @Override
        protected boolean bindData(@NonNull final DynamicObject tag, @NonNull final LayoutInflater inflater, @NonNull
        final V item) {
            final BookAccessor book = item.getPickSelection().getBook();
            final LayerManager manager = book.getRatingConfig().getStore();
            RendererType type = null;
            if (manager.containsFeature(RendererType.ICON, tag)) {
                type = RendererType.ICON;
            } else if (manager.containsFeature(RendererType.MARKER, tag)) {
                type = RendererType.MARKER;
            } else if (manager.containsFeature(RendererType.INNER, tag)) {
                type = RendererType.INNER;
            }
            // With a renderer type the image is shown and the label hidden; with none the label
            // shows the tag's built name instead. Each cell therefore shows exactly one of the two
            // views.
            if (type != null) {
                imageView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);
                // Drawing goes through the book's cache into imageView, using the item's activity
                // and the chosen type.
                book.getCache().render(item.provideActivity(), tag, type, imageView, 4);
            } else {
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
                // The label is built from the tag together with its display name, looked up with
                // the cell's context.
                textView.setText(TagUtils.buildLabel(tag, TagUtils.getDisplayName(itemView.getContext(), tag)));
            }
            return false;
        }

        /**
         * Returns the radio or check box bound in the constructor; the annotation allows for no
         * control being found.
         */
        @Nullable
        @Override
        public Selectable2 getSelector() {
            return checkable;
        }
    }
}
