/*
 * Shows one attribute row of an edit list as plain text, a JPEG or PNG image, or a set of renderer
 * images (icon, marker, inner), with an edit button that forwards clicks to a listener supplied by
 * the caller. bindItemWithController chooses the display path from the attribute's value type.
 * References are resolved through the shared TagCache and then the book context, and enum values
 * through the book's class manager. Times are formatted, and other scalar values are shown as
 * stored. Each resolved reference or enum item is written back into the cache under its raw value
 * string, so later binds of the same value skip parsing. The show helpers set the visibility of
 * valueText, rendererView and imageBox together so that at most one of these display areas is
 * visible.
 */
package com.melvario.yomemory.common.book.ui.attr.edit;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookDependentPage;
import com.melvario.yomemory.common.book.BookFileItem;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.LayerManager;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.book.ui.tag.TagCache;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.ui.ImageAspectListener;
import com.melvario.yomemory.common.ui.ListPresenter;
import com.melvario.yomemory.common.util.EnumKey;
import com.melvario.yomemory.common.util.ThumbnailUtil;
import com.melvario.yomemory.common.util.UrlUtil;

import java.io.File;

import org.melvario.g.time.IsoTimeFormats;
import org.melvario.model.AttributeMeta;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.EnumItem;
import org.melvario.model.MutableObject;
import org.melvario.model.ValueType;
import org.melvario.mvc.ModelHost;
import org.melvario.mvc.ModelView;
import org.melvario.ui.adapter.ItemAdapter;
import org.melvario.util.LogUtil;
import org.melvario.util.MediaType;
import org.melvario.util.ObjectUtils;

public class CommonAttrEditHolder<A extends ListPresenter<BaseAttrEditItem, ?, ?>>
        extends ItemAdapter.ItemViewHolder<BaseAttrEditItem, A> {

    /**
     * Shared with the caller and keyed by the raw attribute value string; it holds resolved
     * reference objects (getTag/putTag) and resolved enum items (getAttr/putAttr).
     */
    private final TagCache attrCache;
    /**
     * The same instance is set on the edit button at every bind, for every row that reaches that
     * step.
     */
    private final View.OnClickListener clickListener;

    private TextView titleView;
    private View validView;
    private TextView valueText;
    private View editButton;
    private TextView errorText;
    private View imageBox;
    private SimpleDraweeView valueImage;
    /**
     * Container for the icon, marker and inner image views; it is shown only when the referenced
     * object has at least one of those renderer features.
     */
    private View rendererView;
    private SimpleDraweeView iconView;
    private View iconHint;
    private ImageView markerView;
    private View markerHint;
    private View innerBox;
    private ImageView innerView;
    private View innerHint;

    /**
     * Takes the same arguments as the constructor and lets callers infer the presenter type
     * parameter.
     */
    public static <A extends ListPresenter<BaseAttrEditItem, ?, ?>> CommonAttrEditHolder<A> create(
            @NonNull final A presenter, @NonNull final ViewGroup container,
            @NonNull final TagCache attrCache, @NonNull final View.OnClickListener listener) {
        return new CommonAttrEditHolder<>(presenter, container, attrCache, listener);
    }

    public CommonAttrEditHolder(@NonNull final A presenter,
                                @NonNull final ViewGroup container,
                                @NonNull final TagCache attrCache,
                                @NonNull final View.OnClickListener listener) {
        // The superclass inflates the row layout, so itemView is ready for the view lookups that
        // follow.
        super(presenter, container, R.layout.tag_attr_edit_item);

        this.attrCache = attrCache;
        this.clickListener = listener;

        final ViewGroup vg = (ViewGroup) itemView;
        titleView = findView(vg, R.id.tag_attr_edit_title);
        valueText = findView(vg, R.id.tag_attr_edit_value_text);
        editButton = findView(vg, R.id.tag_attr_edit_btn);
        validView = findView(vg, R.id.tag_attr_edit_valid);
        errorText = findView(vg, R.id.tag_attr_edit_value_error);
        errorText.setVisibility(View.GONE);

        imageBox = findView(vg, R.id.tag_attr_edit_value_image_box);
        valueImage = findView(vg, R.id.tag_attr_edit_value_image);

        rendererView = findView(vg, R.id.tag_attr_edit_value_renderer);
        iconView = findView(vg, R.id.tag_attr_edit_icon_view);
        iconHint = findView(vg, R.id.tag_attr_edit_icon_hint);
        markerView = findView(vg, R.id.tag_attr_edit_marker_view);
        markerHint = findView(vg, R.id.tag_attr_edit_marker_hint);
        innerBox = findView(vg, R.id.tag_attr_edit_inner_box);
        innerView = findView(vg, R.id.tag_attr_edit_inner_view);
        innerHint = findView(vg, R.id.tag_attr_edit_inner_hint);

        // Starting state matches what showText sets: text visible, image and renderer areas
        // hidden.
        valueText.setVisibility(View.VISIBLE);
        imageBox.setVisibility(View.GONE);
        rendererView.setVisibility(View.GONE);
    }

    @Override
    protected boolean bindItemWithController(@NonNull final BaseAttrEditItem item,
                                             @NonNull final LayoutInflater inflater,
                                             @NonNull final ModelHost host,
                                             @NonNull final ModelView controller) {
        // The cast is unchecked, so a controller that is not a BookDependentPage throws
        // ClassCastException here.
        final BookDependentPage page = (BookDependentPage) controller;
        final Activity activity = page.getHostActivity();
        // Without a host activity or an owner, the method returns true at once and the row's views
        // keep whatever the previous bind left in them.
        if (activity == null) {
            return true;
        }
        if (getOwner() == null) {
            return true;
        }
        final BookAccessor bookAccessor = page.getBook();
        final AttributeMeta attrMeta = item.getAttr();
        titleView.setText(attrMeta.getName());
        valueText.setHint(page.getString(R.string.tag_attr_edit_hint, attrMeta.getName()));
        final String originValue = item.getValue();
        // An empty value is shown as null text, so valueText displays the hint set just above.
        if (ObjectUtils.isEmpty(originValue)) {
            showText(null);
        } else {
            // ARRAY and DICT values are logged as errors and return true, skipping the colour,
            // edit button and error hint steps below.
            final ValueType valueType = attrMeta.getValueType();
            if (ValueType.REFERENCE == valueType) {
                loadReference(page, bookAccessor, originValue);
            } else if (ValueType.ENUM == valueType) {
                loadEnum(page, bookAccessor, originValue);
            } else if (ValueType.ARRAY == valueType) {
                LogUtil.error("CommonAttrEditHolder", "CommonAttrEditHolder not allow array attribute", null);
                return true;
            } else if (ValueType.DICT == valueType) {
                LogUtil.error("CommonAttrEditHolder", "CommonAttrEditHolder not allow dictionary attribute", null);
                return true;
            } else {
                if (ValueType.TIME == valueType) {
                    // A value that cannot be parsed falls back to 0, so a malformed time is shown
                    // as the formatted time for 0 rather than as the raw string.
                    final long time = IsoTimeFormats.parseOr(originValue, 0L);
                    showText(IsoTimeFormats.formatByType(time, attrMeta.getLogicType()));
                } else {
                    showText(originValue);
                }
            }
        }

        // Optional attributes always get a blue title and a hidden valid strip. Required ones show
        // the strip, red when the value is null or "" and blue otherwise; for example, a required
        // attribute with value "" gets a red title and a red strip.
        final int hintColor;
        if (attrMeta.isAllowNull()) {
            hintColor =
                    activity.getResources().getColor(R.color.color_318_blue);
            titleView.setTextColor(hintColor);
            validView.setVisibility(View.GONE);
        } else {
            validView.setVisibility(View.VISIBLE);
            if (originValue == null || "".equals(originValue)) {
                hintColor = activity.getResources().getColor(R.color
                        .color_318_red);
            } else {
                hintColor = activity.getResources().getColor(R.color
                        .color_318_blue);
            }
            titleView.setTextColor(hintColor);
            validView.setBackgroundColor(hintColor);
        }

        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(clickListener);

        final String hint = item.getHint();
        // The hint is reset to GONE when absent, so an error message from a previously bound row
        // does not stay visible.
        if (!ObjectUtils.isEmpty(hint)) {
            errorText.setText(hint);
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        return false;
    }

    private void loadReference(@NonNull final BookDependentPage page,
                               @NonNull final BookAccessor bookAccessor,
                               @NonNull final String originValue) {
        final BookContext bookContext = bookAccessor.getBookConfig();
        // The cache is checked first; only on a miss is the value parsed as a descriptor URL and
        // looked up in the book context.
        MutableObject.MutableObjectHolder objectHolder = attrCache.getTag(originValue);
        if (objectHolder == null) {
            try {
                final BookItemDescriptor locator = BookItemDescriptor.BookItemDescriptorFactory
                        .parseDescriptorUrl(originValue);
                if (locator != null) {
                    objectHolder = bookContext.find(locator);
                }
            } catch (Exception e) {
                // Parsing or lookup failures are logged and treated as an unresolved reference,
                // which is shown as the local error text below.
                LogUtil.warn(page.getPageName(), "reference attribute not valid: " + originValue, e);
            }
        }
        if (objectHolder == null) {
            showTextRes(R.string.tip_LocalError_desc);
        } else {
            // Put back even after a cache hit, so the value stays cached under its raw string.
            attrCache.putTag(originValue, objectHolder);
            // Dynamic objects are shown through their renderer images and book files as an image;
            // any other holder type gets the error text.
            if (DynamicObject.class.isInstance(objectHolder)) {
                final DynamicObject tag = (DynamicObject) objectHolder;
                showBookAttrImages(page, bookAccessor, tag);
            } else if (BookFileItem.class.isInstance(objectHolder)) {
                final BookFileItem bookFileItem = (BookFileItem) objectHolder;
                showImage(page, bookAccessor, bookFileItem);
            } else {
                showTextRes(R.string.tip_LocalError_desc);
            }
        }
    }

    private void loadEnum(@NonNull final BookDependentPage page,
                          @NonNull final BookAccessor bookAccessor,
                          @NonNull final String originValue) {
        final ClassManager metaManager = bookAccessor.getRootNode();
        // Same cache-then-resolve order as loadReference, using the enum side of the cache.
        EnumItem enumItem = attrCache.getAttr(originValue);
        if (enumItem == null) {
            try {
                // The enum URL is read against the book's sequence to get the class and code,
                // which are then looked up in the class manager.
                final EnumKey param = UrlUtil
                        .parseEnumUrl(bookAccessor.getBook().getSequence(), originValue);
                if (param != null) {
                    enumItem = metaManager.findEnumItem(param.getClazz(), param.getCode());
                }
            } catch (Exception e) {
                LogUtil.warn(page.getPageName(), "reference attribute not valid: " + originValue, e);
            }
        }
        if (enumItem == null) {
            showTextRes(R.string.tip_LocalError_desc);
        } else {
            attrCache.putAttr(originValue, enumItem);
            showText(TagUtils.toText(enumItem));
        }
    }

    /**
     * Shows valueText and hides the renderer and image areas; null text leaves the hint visible.
     */
    private void showText(final String text) {
        valueText.setText(text);
        valueText.setVisibility(View.VISIBLE);
        rendererView.setVisibility(View.GONE);
        imageBox.setVisibility(View.GONE);
    }

    private void showTextRes(final int resId) {
        valueText.setText(resId);
        valueText.setVisibility(View.VISIBLE);
        rendererView.setVisibility(View.GONE);
        imageBox.setVisibility(View.GONE);
    }

    private void showBookAttrImages(@NonNull final BookDependentPage page,
                                    @NonNull final BookAccessor accessor,
                                    @NonNull final DynamicObject object) {
        // Each flag reports whether the layer store has a feature of that renderer type for this
        // object.
        final LayerManager layerManager = accessor.getRatingConfig().getStore();
        final boolean iconFlag = layerManager.containsFeature(RendererType.ICON, object);
        final boolean markerFlag = layerManager.containsFeature(RendererType.MARKER, object);
        final boolean innerFlag = layerManager.containsFeature(RendererType.INNER, object);

        // For each present feature, the hint is hidden and the image is bound into its view; for
        // each absent one, the hint shows and the view goes INVISIBLE so it keeps its space in the
        // layout.
        if (iconFlag) {
            iconHint.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);
            accessor.getCache().bindImage(page.getHostActivity(), object, RendererType.ICON,
                    iconView, View.INVISIBLE);
        } else {
            iconHint.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.INVISIBLE);
        }

        if (markerFlag) {
            markerHint.setVisibility(View.GONE);
            markerView.setVisibility(View.VISIBLE);
            accessor.getCache().bindImage(page.getHostActivity(), object, RendererType.MARKER,
                    markerView, View.INVISIBLE);
        } else {
            markerHint.setVisibility(View.VISIBLE);
            markerView.setVisibility(View.INVISIBLE);
        }

        if (innerFlag) {
            innerHint.setVisibility(View.INVISIBLE);
            innerView.setVisibility(View.VISIBLE);
            accessor.getCache().bindInnerImage(page.getHostActivity(), object, innerView,
                    View.INVISIBLE, null);
        } else {
            innerHint.setVisibility(View.VISIBLE);
            innerView.setVisibility(View.INVISIBLE);
        }
        innerBox.setVisibility(View.INVISIBLE);

        // With any renderer feature, the renderer area replaces the text. With none, the object is
        // described as text built by TagUtils, using the same cache.
        if (iconFlag || markerFlag || innerFlag) {
            valueText.setVisibility(View.GONE);
            rendererView.setVisibility(View.VISIBLE);
            imageBox.setVisibility(View.GONE);
        } else {
            valueText.setVisibility(View.VISIBLE);
            final String text =
                    TagUtils.buildItemText(accessor, itemView.getContext(), object, attrCache);
            valueText.setText(text);
            rendererView.setVisibility(View.GONE);
            imageBox.setVisibility(View.GONE);
        }
    }

    private void showImage(final BookDependentPage page, final BookAccessor accessor,
                           @NonNull final BookFileItem object) {
        // Only files whose top type is IMAGE and whose type is JPEG or PNG are shown; any other
        // type shows the unsupported message with the file suffix.
        if (MediaType.IMAGE == object.getFileType().getTopType() &&
                (BookFileType.JPEG == object.getFileType() ||
                        BookFileType.PNG == object.getFileType())) {
            valueText.setVisibility(View.GONE);
            rendererView.setVisibility(View.GONE);
            imageBox.setVisibility(View.VISIBLE);

            final EncryptedBook book = accessor.getBook();
            // Path choice: use the thumbnail if its file exists, otherwise ask ThumbnailUtil
            // whether it can be made ready from the item file, and if not, fall back to the full
            // item file.
            String imagePath = ThumbnailPaths.getIconPath(book, object, ThumbnailUtil.thumbnailSize);
            if (!new File(imagePath).exists()) {
                if (!ThumbnailUtil.isThumbnailReady(
                        BookFileUtil.getItemFilePath(book, object), imagePath,
                        ThumbnailUtil.thumbnailSize, false)) {
                    imagePath = BookFileUtil.getItemFilePath(book, object);
                }
            }

            final File iconFile = new File(imagePath);
            valueImage.setImageURI(Uri.fromFile(iconFile));
            // Once layout runs, the listener gets the chosen image path and the view so it can
            // adjust the view's aspect.
            valueImage.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ImageAspectListener(imagePath, valueImage));
        } else {
            showText(page.getString(R.string.BookFileType_unsupported,
                    object.getFileType().getSuffix()));
        }

    }
}
