/*
 * Small view holder that inflates a tag item layout once and rebinds it to a tag on each bindTag
 * call. The icon comes from the book's ICON layer for the tag's entity and is rendered through
 * CachedRenderer. The name is shown or hidden according to the flag given at construction.
 */
package com.melvario.yomemory.common.book.ui.tag.widget;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.marker.RendererType;

import java.io.File;

import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.model.DynamicObject;

public class TagItemView {

  private final ImageView iconView;
  private final TextView nameView;
  private final boolean showName;
  private final View view;

  public TagItemView(@NonNull final Context context, final boolean showName) {
    this.showName = showName;
    // Inflated with no parent, so layout params from the item layout's root are not applied until
    // a caller adds the view.
    this.view = LayoutInflater.from(context).inflate(R.layout.tag_item_icon, null);
    this.iconView = (ImageView) this.view.findViewById(R.id.tag_icon_view);
    this.nameView = (TextView) this.view.findViewById(R.id.tag_name_view);
  }

  public View bindTag(@NonNull final BookAccessor book, @Nullable final DynamicObject tag) {
    // A null tag hides the view but keeps its space (INVISIBLE rather than GONE) and clears the
    // previous icon.
    if (tag == null) {
      this.view.setVisibility(View.INVISIBLE);
      this.iconView.setImageURI(null);
    } else {
      this.view.setVisibility(View.VISIBLE);
      final LayerItemHolder layer = book.getRatingConfig().getStore()
          .findLayerItemByKind(RendererType.ICON, tag.getObject().getEntity());
      // With no ICON layer for the tag's entity, a placeholder drawable is shown instead.
      if (layer == null) {
        this.iconView.setImageResource(R.drawable.app_empty);
      } else {
        final DrawableDescriptor drawable = new CachedRenderer<>(RendererType.ICON, layer.getView())
            .buildMarker(this.view.getContext(), book, tag, null, null);
        // File-based drawables load by URI from their path; any other descriptor is decoded to a
        // bitmap, with app_missing as the fallback.
        if (DrawableDescriptor.FileDescriptor.class.isInstance(drawable)) {
          this.iconView.setImageURI(
              Uri.fromFile(new File(((DrawableDescriptor.FileDescriptor) drawable).getPath())));
        } else {
          this.iconView.setImageBitmap(DrawableFactory
              .loadBitmap(view.getContext(), drawable, R.drawable.app_missing));
        }
      }
    }
    // Runs for null tags as well, so toText receives null whenever showName is true.
    this.nameView.setText(showName ? TagUtils.toText(tag) : "");
    this.nameView.setVisibility(showName ? View.VISIBLE : View.GONE);
    // Stores this holder on the view so that callers can get it back from the view.
    this.view.setTag(this);
    // Returns the same view instance on every call, so a caller rebinding it replaces what was
    // shown before.
    return this.view;
  }
}
