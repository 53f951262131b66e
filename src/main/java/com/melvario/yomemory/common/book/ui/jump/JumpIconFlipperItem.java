/*
 * Jump cell that shows the icons of a MultiIconData. Exactly one icon goes into a plain ImageView.
 * Two or more are placed in a ViewFlipper. With none, the single-icon slot is left invisible but
 * still takes space. The title and background are bound first by JumpItemHolder. An optional
 * AspectRatioHelper sizes the background and the content box when the holder is constructed.
 */
package com.melvario.yomemory.common.book.ui.jump;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.melvario.yomemory.R;

import java.util.List;

import org.melvario.model.DrawableDescriptor;
import org.melvario.mvc.ModelView;
import org.melvario.mvc.ModelHost;
import org.melvario.ui.MediaBinder;
import org.melvario.ui.adapter.ItemAdapter;

public class JumpIconFlipperItem<ID> extends JumpItemHolder<ID, MultiIconData<ID>> {
    private final ImageView singleIcon;
    private final ViewFlipper iconFlipper;
    /**
     * May be null. When present it is applied only once, in the constructor, not on each bind.
     */
    private AspectRatioHelper layouter;

    public JumpIconFlipperItem(@NonNull ItemAdapter adapter,
                               @NonNull ViewGroup parent,
                               @Nullable AspectRatioHelper layouter) {
        super(adapter, parent, R.layout.common_jump_icon_flipper);
        this.singleIcon = (ImageView) findView(this.itemView, R.id.common_jump_icon_view);
        this.iconFlipper = (ViewFlipper) findView(this.itemView, R.id.common_jump_icon_flipper);
        this.layouter = layouter;
        if (this.layouter != null) {
            // The background and the content box are given the same computed height.
            this.layouter.applyAspectRatio(this.itemBackground,
                    findView(this.itemView, R.id.common_jump_item_content_box));
        }
    }

    @Override
    protected boolean bindItemWithController(@NonNull MultiIconData<ID> item,
                                             @NonNull LayoutInflater inflater,
                                             @NonNull ModelHost controller,
                                             @NonNull ModelView parentView) {
        super.bindItemWithController(item, inflater, controller, parentView);
        final Context context = this.itemView.getContext();
        // Holders are reused for different items, so the flipper is emptied on every bind;
        // otherwise icons from an earlier item would remain.
        this.iconFlipper.removeAllViews();
        final List<DrawableDescriptor> icons = item.getIcons();
        // Example: one icon shows only singleIcon, three icons add three inflated ImageViews to
        // the flipper, and zero icons hide both views.
        if (1 == icons.size()) {
            this.singleIcon.setVisibility(View.VISIBLE);
            this.iconFlipper.setVisibility(View.GONE);
            MediaBinder.setImage(this.singleIcon, icons.get(0), R.drawable.loading_conch_64dp);
        } else if (icons.size() > 1) {
            this.singleIcon.setVisibility(View.GONE);
            this.iconFlipper.setVisibility(View.VISIBLE);
            for (DrawableDescriptor icon : icons) {
                ImageView imageView =
                        (ImageView) inflater.inflate(R.layout.common_jump_icon_view, null);
                MediaBinder.setImage(imageView, icon, R.drawable.loading_conch_64dp);
                this.iconFlipper.addView(imageView);
            }
        } else {
            this.singleIcon.setVisibility(View.INVISIBLE);
            this.iconFlipper.setVisibility(View.GONE);
        }
        return false;
    }
}
