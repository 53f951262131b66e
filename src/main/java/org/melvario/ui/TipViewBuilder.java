/*
 * Builds a tip view from the basic_tip layout: an image, a title, a description and an optional
 * row of buttons that report the clicked TipAction to a callback. inflateTip fills the layout from
 * DialogOptions. createTip builds those options from plain values, and createView derives them
 * from a StatefulModel's status. createView prefers the model's own title, description and image
 * and otherwise uses per-status string resources. Context and container are held weakly, so
 * createView returns null once either is collected, and also for statuses that get no tip.
 */
package org.melvario.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.melvario.R;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableFactory;
import org.melvario.model.Message2;
import org.melvario.mvc.StatefulModel;

public class TipViewBuilder<M extends StatefulModel> {

    /**
     * Given to inflateTip by createView; while null the button box stays hidden.
     */
    private OnTipButtonClickListener listener = null;

    @NonNull
    private WeakReference<Context> contextRef;

    /**
     * Null means inflate with no parent; a reference whose target was collected makes createView
     * return null instead.
     */
    @Nullable
    private WeakReference<ViewGroup> containerRef;

    public TipViewBuilder(@NonNull Context context) {
        this.contextRef = new WeakReference<>(context);
    }


    public static View createTip(@NonNull Context ctx,
                                 @Nullable ViewGroup container,
                                 @Nullable Drawable drawable,
                                 @Nullable String title,
                                 @Nullable String message) {
        // A null drawable becomes DrawableDescriptor.EMPTY, so the image is hidden; no callback is
        // passed, so no buttons appear.
        return inflateTip(ctx, container, new DialogOptions.DialogOptionsBuilder()
                .setTitle(Message2.of(title))
                .setMessage(Message2.of(message))
                .setStyle(drawable == null ? DrawableDescriptor.EMPTY : DrawableDescriptor.fromDrawable(drawable))
                .build(), null);
    }

    /**
     * Inflates a tip view from the given options.
     *
     * @return Tip View
     */
    public static View inflateTip(@NonNull Context context, @Nullable ViewGroup container,
                                  @NonNull DialogOptions options,
                                  @Nullable final OnTipButtonClickListener callback) {
        // attachToRoot is false: the container only supplies layout parameters, and the caller
        // adds the returned view.
        View tipView = LayoutInflater.from(context).inflate(R.layout.basic_tip, container, false);

        ImageView img = (ImageView) tipView.findViewById(R.id.basic_tip_img);
        TextView title = (TextView) tipView.findViewById(R.id.basic_tip_title);
        TextView desc = (TextView) tipView.findViewById(R.id.basic_tip_desc);
        LinearLayout btnBox = (LinearLayout) tipView.findViewById(R.id.basic_tip_btn_box);

        //setup media by style
        img.setImageDrawable(null);
        // The image is hidden both for the EMPTY style and when loading the style yields no
        // drawable; an AnimationDrawable only animates once started.
        if (DrawableDescriptor.EMPTY.equals(options.getStyle())) {
            img.setVisibility(View.GONE);
        } else {
            Drawable drawable = DrawableFactory.loadDrawable(context, options.getStyle(), 0);
            if (drawable == null) {
                img.setVisibility(View.GONE);
            } else {
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(drawable);
                if (AnimationDrawable.class.isInstance(drawable)) {
                    ((AnimationDrawable) drawable).start();
                }
            }
        }
        //setup Text
        if (Message2.NULL.equals(options.getTitle())) {
            // INVISIBLE rather than GONE keeps the text's layout space when the title or message
            // is Message2.NULL.
            title.setVisibility(View.INVISIBLE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(DrawableFactory.resolve(options.getTitle()));
        }
        if (Message2.NULL.equals(options.getMessage())) {
            desc.setVisibility(View.INVISIBLE);
        } else {
            desc.setVisibility(View.VISIBLE);
            desc.setText(DrawableFactory.resolve(options.getMessage()));
        }
        //setup clickable buttons
        final List<TipAction> actions = options.getButtons();
        // Without a callback clicks could not be reported, so the box is hidden; otherwise it is
        // emptied and refilled with one button per action, in list order.
        if (callback == null || actions.isEmpty()) {
            btnBox.setVisibility(View.GONE);
        } else {
            btnBox.setVisibility(View.VISIBLE);
            btnBox.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(context);
            for (TipAction action : actions) {
                String title2 = Message2.NULL.equals(action.getTitle()) ?
                        context.getString(R.string.confirm) :
                        DrawableFactory.resolve(action.getTitle());
                // Inflated without a parent, so the layout root's own params are dropped; addView
                // supplies full width and wrapped height instead.
                View btnWrapper = inflater.inflate(R.layout.basic_tip_btn, null);
                TextView btn = (TextView) btnWrapper.findViewById(R.id.basic_tip_btn);
                btn.setText(title2);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onTipButtonClick(action);
                    }
                });
                btnBox.addView(btnWrapper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // A clickable tip consumes touches instead of passing them to views beneath it.
        tipView.setClickable(true);
        return tipView;
    }

    @Nullable
    protected Context getBuilderContext() {
        return contextRef.get();
    }

    @Nullable
    protected ViewGroup getContainer() {
        return containerRef == null ? null : containerRef.get();
    }

    @Nullable
    public View createView(@NonNull M model) {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        ViewGroup container;
        if (containerRef == null) {
            container = null;
        } else {
            container = containerRef.get();
            if (container == null) {
                return null;
            }
        }

        // Defaults are null, so titles and descriptions come from per-status strings, and the
        // image falls back to EMPTY, which inflateTip hides.
        switch (model.getStatus()) {
            case EMPTY:
            case NEED_LOAD:
            case LOADING:
            case LOAD_FAILED_LOCAL:
            case LOAD_FAILED_NET:
                Message2 title = getTitle(model, null);
                Message2 desc = getDescription(model, null);
                DrawableDescriptor image = getImage(model, null);
                DialogOptions options = new DialogOptions(title, desc, image);
                return inflateTip(context, container, options, listener);
            default:
                return null;
        }
    }

    @NonNull
    protected Message2 getTitle(@NonNull M mode, @Nullable Message2 defaultTitle) {
        // A non-null model title always wins; a status outside the listed ones gets defaultTitle,
        // or Message2.NULL when that is null.
        Message2 titleMessage = mode.getStatusTitle();
        if (titleMessage != null) {
            return titleMessage;
        }
        switch (mode.getStatus()) {
            case EMPTY:
                titleMessage = Message2.ofResId(R.string.tip_empty_title);
                break;
            case NEED_LOAD:
            case LOADING:
                titleMessage = Message2.ofResId(R.string.tip_loading_title);
                break;
            case LOAD_FAILED_LOCAL:
                titleMessage = Message2.ofResId(R.string.tip_LocalError_title);
                break;
            case LOAD_FAILED_NET:
                titleMessage = Message2.ofResId(R.string.tip_ServerError_title);
                break;
            default:
                titleMessage = defaultTitle == null ? Message2.NULL : defaultTitle;
        }
        return titleMessage;
    }

    @NonNull
    protected Message2 getDescription(@NonNull M model, @Nullable Message2 defaultMessage) {
        Message2 tip = model.getStatusDescription();
        if (tip != null) {
            return tip;
        }
        int messageId;
        switch (model.getStatus()) {
            case EMPTY:
                messageId = R.string.tip_empty_desc;
                break;
            case NEED_LOAD:
            case LOADING:
                messageId = R.string.tip_loading_desc;
                break;
            case LOAD_FAILED_LOCAL:
                messageId = R.string.tip_LocalError_desc;
                break;
            case LOAD_FAILED_NET:
                messageId = R.string.tip_ServerError_desc;
                break;
            default:
                // Statuses outside the list return the default here and skip the resource lookup
                // below.
                return defaultMessage == null ? Message2.NULL : defaultMessage;
        }
        return messageId == 0 ? Message2.NULL : Message2.ofResId(messageId);
    }

    @NonNull
    protected DrawableDescriptor getImage(@NonNull M model, @Nullable DrawableDescriptor defaultImage) {
        // There is no per-status image; without a model image or a default, EMPTY makes inflateTip
        // hide the image view.
        DrawableDescriptor tip = model.getStatusImage();
        if (tip != null) {
            return tip;
        }
        return defaultImage == null ? DrawableDescriptor.EMPTY : defaultImage;
    }

    public interface OnTipButtonClickListener {
        /**
         * triggered when Tip Button clicked
         * onTipButtonClick callback of ui tip
         * 描述: 处理对应的aciton事件
         */
        void onTipButtonClick(TipAction action);
    }


}
