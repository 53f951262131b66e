/*
 * Per-book factory that finds marker renderers for object types and uses them to build icons, bind
 * them to ImageViews, resolve attribute values and preload markers. Every lookup goes through the
 * book's layer store with findLayerItemByKind(mode, type). A null holder means the type has no
 * renderer for that mode, and callers then get null or the placeholder image. ICON and MARKER
 * modes go through createIcon and bindImage, and INNER through createInnerIcon and bindInnerImage;
 * render picks between them. buildLayer maps an object's attributes to values with a resolver
 * chosen by the object's class, and appendLayers merges in the values from the info providers.
 */
package com.melvario.yomemory.common.marker;

import android.content.Context;
import android.graphics.PointF;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.PhotoPathResolver;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.BookHolder;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.map.layer.marker.MarkerLayerItem;
import com.melvario.yomemory.common.addon.ObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.melvario.addon.AddonObject;
import org.melvario.addon.PropertyValueBinder;
import org.melvario.model.DrawableDescriptor;
import org.melvario.model.DrawableDescriptor.FileDescriptor;
import org.melvario.model.DynamicObject;
import org.melvario.model.DynamicValueMapper;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.TypeDescriptor;
import org.melvario.util.BitmapUtils;
import org.melvario.util.KeyAliasMap;
import org.melvario.ui.render.AttrRendererConfig;
import org.melvario.ui.render.AttrRendererConfig.AttrType;
import org.melvario.ui.render.ValuePair;

public class RendererFactory extends BookHolder<BookAccessor> {

    /**
     * One background thread shared by every factory, so preload tasks run one at a time in the
     * order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Created once when the class loads and shared by all callers of getDefaultMarker.
     */
    private static final ClusterRenderer defaultMarker;

    static {
        defaultMarker = new ClusterRenderer();
    }

    public static ClusterRenderer getDefaultMarker() {
        return defaultMarker;
    }

    private final DynamicValueMapper valueMapper;

    private final PropertyValueBinder binder;

    /**
     * Resolves attribute values for PhotoBookItem objects in buildLayer.
     */
    private final PhotoPathResolver attrRenderer;

    /**
     * appendLayers queries these providers in the order they are added here.
     */
    private final List<ObjectInfoProvider> layers = new ArrayList<ObjectInfoProvider>();

    public RendererFactory(@NonNull BookAccessor book) {
        super(book);
        valueMapper = new DynamicValueMapper();
        binder = new PropertyValueBinder();
        attrRenderer = new PhotoPathResolver();
        layers.add(new ObjectInfoProvider.RatingInfoProvider());
        layers.add(new ObjectInfoProvider.TrackInfoProvider());
        layers.add(new ObjectInfoProvider.RouteInfoProvider());
    }

    /**
     * Rejects INNER mode. When no file icon can be built, the view gets visibilityIfEmpty and the
     * placeholder bitmap and false is returned; otherwise it is shown, loaded from the icon file,
     * and true is returned.
     */
    public <T extends MutableObjectHolder> boolean bindImage(@Nullable Context context,
            @NonNull T data, @NonNull RendererType mode, @NonNull ImageView iconView,
            int visibilityIfEmpty) {
        if (RendererType.INNER == mode) {
            throw new IllegalArgumentException("this method not allow INNER mode");
        }
        final FileDescriptor drawable = createIcon(context, data, mode);
        if (drawable == null) {
            iconView.setVisibility(visibilityIfEmpty);
            iconView.setImageBitmap(BitmapUtils.PLACEHOLDER_BITMAP);
            return false;
        }
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageURI(Uri.fromFile(new File(drawable.getPath())));
        return true;
    }

    /**
     * Same as bindImage, except that INNER goes through bindInnerImage with no override config.
     */
    public <T extends MutableObjectHolder> boolean render(@Nullable Context context,
            @NonNull T data, @NonNull RendererType mode, @NonNull ImageView iconView,
            int visibilityIfEmpty) {
        if (RendererType.INNER == mode) {
            return bindInnerImage(context, data, iconView, visibilityIfEmpty, null);
        }
        return bindImage(context, data, mode, iconView, visibilityIfEmpty);
    }

    /**
     * Returns null when context is null, when the object's type has no layer item for mode, or
     * when the renderer's result is not a file descriptor. A new CachedRenderer is built on every
     * call.
     */
    public <T extends MutableObjectHolder> FileDescriptor createIcon(@Nullable Context context,
            @NonNull T data, @NonNull RendererType mode) {
        if (RendererType.INNER == mode) {
            throw new IllegalArgumentException("this method not allow INNER mode");
        }
        if (context == null) {
            return null;
        }
        final BookAccessor book = getBook();
        final LayerItemHolder holder = book.getRatingConfig().getStore()
                .findLayerItemByKind(mode, data.getObject().getEntity());
        if (holder == null) {
            return null;
        }
        @SuppressWarnings({"unchecked", "ConstantConditions"})
        final CachedRenderer<T> renderer =
                new CachedRenderer<T>(mode, holder.getView());
        final DrawableDescriptor drawable =
                renderer.buildMarker(context, book, data, null, null);
        if (!FileDescriptor.class.isInstance(drawable)) {
            return null;
        }
        return (FileDescriptor) drawable;
    }

    /**
     * Mirror of bindImage for INNER mode; overrideConfig is handed through to the renderer.
     */
    public <T extends MutableObjectHolder> boolean bindInnerImage(@Nullable Context context,
            @NonNull T data, @NonNull ImageView iconView,
            int visibilityIfEmpty, @Nullable AttrRendererConfig overrideConfig) {
        final FileDescriptor drawable = createInnerIcon(context, data, overrideConfig);
        if (drawable == null) {
            iconView.setVisibility(visibilityIfEmpty);
            iconView.setImageBitmap(BitmapUtils.PLACEHOLDER_BITMAP);
            return false;
        }
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageURI(Uri.fromFile(new File(drawable.getPath())));
        return true;
    }

    public <T extends MutableObjectHolder> FileDescriptor createInnerIcon(
            @Nullable Context context,
            @NonNull T data, @Nullable AttrRendererConfig overrideConfig) {
        if (context == null) {
            return null;
        }
        final BookAccessor book = getBook();
        final LayerItemHolder holder = book.getRatingConfig().getStore()
                .findLayerItemByKind(RendererType.INNER, data.getObject().getEntity());
        if (holder == null) {
            return null;
        }
        @SuppressWarnings({"unchecked", "ConstantConditions"})
        final CachedRenderer<T> renderer = new CachedRenderer<T>(holder.getView());
        final DrawableDescriptor drawable =
                renderer.buildMarker(context, book, data, null, overrideConfig);
        if (!FileDescriptor.class.isInstance(drawable)) {
            return null;
        }
        return (FileDescriptor) drawable;
    }

    /**
     * Prefers the ICON renderer and falls back to MARKER; returns null when the type has neither.
     */
    public <D extends MutableObjectHolder> CachedRenderer<D> findRenderer(
            @NonNull TypeDescriptor typeDescriptor) {
        @SuppressWarnings("unchecked")
        final CachedRenderer<D> iconRenderer =
                findRendererFor(RendererType.ICON, typeDescriptor);
        if (null != iconRenderer) {
            return iconRenderer;
        }
        @SuppressWarnings("unchecked")
        final CachedRenderer<D> markerRenderer =
                findRendererFor(RendererType.MARKER, typeDescriptor);
        if (null != markerRenderer) {
            return markerRenderer;
        }
        return null;
    }

    /**
     * Builds a new renderer from the layer item's view on each call, or returns null when the
     * store has no item for this mode and type.
     */
    public <D extends MutableObjectHolder> CachedRenderer<D> findRendererFor(
            @NonNull RendererType mode,
            @NonNull TypeDescriptor typeDescriptor) {
        final BookAccessor book = getBook();
        final LayerItemHolder holder = book.getRatingConfig().getStore()
                .findLayerItemByKind(mode, typeDescriptor);
        if (holder == null) {
            return null;
        }
        @SuppressWarnings({"unchecked", "UnnecessaryLocalVariable", "SuspiciousNameCombination"})
        final CachedRenderer<D> renderer =
                new CachedRenderer<D>(mode, holder.getView());
        return renderer;
    }

    /**
     * Needs an INNER layer item even for the rating type. Rating gets a RatingRenderer, and every
     * other type a CachedRenderer over the item's view.
     */
    public MarkerRenderer<?> createRenderer(@NonNull TypeDescriptor typeDescriptor) {
        final BookAccessor book = getBook();
        final LayerItemHolder holder = book.getRatingConfig().getStore()
                .findLayerItemByKind(RendererType.INNER, typeDescriptor);
        if (holder == null) {
            return null;
        }
        if (ObjectType.RATING.equals(typeDescriptor)) {
            return new RatingRenderer(RendererType.INNER, true);
        }
        return new CachedRenderer<>(holder.getView());
    }

    /**
     * Picks the resolver by the object's runtime class, checking DynamicObject, then AddonObject,
     * then PhotoBookItem; any other class gives null.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public KeyAliasMap<ValuePair> buildLayer(
            @NonNull KeyAliasMap<AttrType> attributes,
            @NonNull MutableObjectHolder<?> data) {
        final BookContext bookConfig = getBook().getBookConfig();
        if (DynamicObject.class.isInstance(data)) {
            return valueMapper
                    .resolve(attributes, bookConfig, (DynamicObject) data);
        } else if (AddonObject.class.isInstance(data)) {
            return binder
                    .resolve(attributes, bookConfig, (AddonObject) data);
        } else if (PhotoBookItem.class.isInstance(data)) {
            return attrRenderer.resolve(attributes, bookConfig, (PhotoBookItem) data);
        }
        return null;
    }

    /**
     * Adds each provider's values into the given map in place; providers that return null are
     * skipped.
     */
    @SuppressWarnings({"unchecked", "SuspiciousMethodCalls"})
    @Nullable
    public void appendLayers(@NonNull KeyAliasMap<AttrType> attributes,
            @NonNull MutableObjectHolder<?> data, @NonNull KeyAliasMap<ValuePair> values) {
        final BookAccessor book = getBook();
        for (ObjectInfoProvider layer : layers) {
            final KeyAliasMap<ValuePair> layerValues =
                    layer.resolve(attributes, book, data);
            if (null != layerValues) {
                values.putAll(layerValues);
            }
        }
    }

    /**
     * Falls back to the marker item's own icon when the type has no MARKER renderer or the
     * renderer returns null.
     */
    @NonNull
    public <T extends TypeDescriptor, D extends MutableObjectHolder<T>, M extends MarkerLayerItem<T, D>> DrawableDescriptor resolveMarker(
            @NonNull Context context, @NonNull M markerItem) {
        final CachedRenderer<D> renderer =
                findRendererFor(RendererType.MARKER, markerItem.getType());
        final DrawableDescriptor icon;
        if (renderer != null) {
            icon = renderer.buildMarker(context, getBook(), markerItem.getData(), null, null);
        } else {
            icon = null;
        }
        return icon == null ? markerItem.getIcon() : icon;
    }

    /**
     * Returns at once and builds the object's marker for every renderer type on the shared
     * background thread. Types with no renderer are skipped.
     */
    public void preload(@NonNull final Context context, @NonNull final MutableObjectHolder object,
            final boolean keepCache) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final BookAccessor book = getBook();
                for (final RendererType rendererType : RendererType.values()) {
                    @SuppressWarnings("unchecked")
                    final CachedRenderer renderer = (CachedRenderer) findRendererFor(rendererType,
                            object.getObject()
                                    .getEntity());
                    if (renderer == null) {
                        continue;
                    }
                    // Without keepCache the cached marker is cleared first, so buildMarker renders
                    // it again instead of returning the old one.
                    if (!keepCache) {
                        renderer.clearCache(book, object);
                    }
                    renderer.buildMarker(context, book, object, null, null);
                }
            }
        });
    }

    /**
     * Fixed name for this holder.
     */
    @Override
    @NonNull
    public String getName() {
        return "RendererFactory";
    }
}
