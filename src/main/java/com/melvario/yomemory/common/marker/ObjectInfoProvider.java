/*
 * Resolves extra layer values for an object's marker. The route and track providers find a GpsItem
 * for the object and fill the placeholder keys the layer asks for, one per GpsItem field, with
 * text from the book's layout. The rating provider adds one reference to the object's rating
 * record. Every resolver returns null rather than an empty map when it has nothing to add, and the
 * GPS providers stop before any lookup unless the layer keys use at least one placeholder.
 */
package com.melvario.yomemory.common.marker;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.addon.RouteAddon;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EnvType;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.GpsItem;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.info.InfoResolver;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.util.UrlUtil;

import java.io.File;
import java.util.List;

import org.melvario.addon.TimeAddon;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.Synonyms;
import org.melvario.model.ValueType;
import org.melvario.model.YoClass;
import org.melvario.ui.render.AttrRendererConfig.AttrType;
import org.melvario.ui.render.RendererResolver;
import org.melvario.ui.render.ValuePair;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.ObjectUtils;

public abstract class ObjectInfoProvider
        implements RendererResolver<MutableObjectHolder, BookAccessor> {

    /**
     * Package-private, so providers can only be created inside this package.
     */
    ObjectInfoProvider() {
    }

    public static abstract class BaseInfoProvider extends ObjectInfoProvider {
        final PlaceholderKey[] placeholders;

        /**
         * One PlaceholderKey per GpsItem field name, in the same order, each tied to this
         * provider's ObjectType.
         */
        BaseInfoProvider(@NonNull final ObjectType type) {
            final String[] fields = GpsItem.getFieldNames();
            placeholders = new PlaceholderKey[fields.length];
            for (int i = 0; i < fields.length; i++) {
                placeholders[i] = new PlaceholderKey(type, fields[i]);
            }
        }

        /**
         * For each placeholder the long key wins over the short one, and the value is stored under
         * whichever spelling the layer keys contain; if only ${env/<code>#<field>} is listed, that
         * key is used. Empty resolved values are skipped, and null comes back unless at least one
         * value was stored.
         */
        protected KeyAliasMap<ValuePair> buildInfo(
                @NonNull final KeyAliasMap<AttrType> layerKey, @NonNull final BookAccessor book,
                @NonNull final EnvType type, @Nullable final GpsItem item) {
            if (item == null) {
                return null;
            }
            final KeyAliasMap<ValuePair> layers = new KeyAliasMap<>(true);
            boolean hasInfo = false;
            final InfoResolver layout = book.getLayout();
            final YomApp app = YomApp.getApp();
            String layoutKey;
            for (final PlaceholderKey key : placeholders) {
                if (layerKey.contains(key.envKey)) {
                    layoutKey = key.envKey;
                } else if (layerKey.contains(key.fallbackKey)) {
                    layoutKey = key.fallbackKey;
                } else {
                    layoutKey = null;
                }
                if (layoutKey == null) {
                    continue;
                }
                @Nullable final String value = layout
                        .resolve(type, app, item, key.name);
                if (ObjectUtils.isEmpty(value)) {
                    continue;
                }
                layers.put(layoutKey, new ValuePair(ValueType.TEXT, value));
                hasInfo = true;
            }
            if (!hasInfo) {
                return null;
            }
            return layers;
        }

        /**
         * The cheap key check comes first, so objects whose layer needs no placeholder skip the
         * entity test; otherwise the holder itself is returned, cast to DynamicObject, when its
         * entity is a YoClass.
         */
        protected DynamicObject findDynamicObject(@NonNull final KeyAliasMap<AttrType> layerKey,
                @NonNull final MutableObjectHolder obj) {
            boolean requirePlaceholder = false;
            for (final PlaceholderKey key : placeholders) {
                if (layerKey.contains(key.envKey) || layerKey.contains(key.fallbackKey)) {
                    requirePlaceholder = true;
                    break;
                }
            }
            if (!requirePlaceholder) {
                return null;
            }
            if (!YoClass.class.isInstance(obj.getObject().getEntity())) {
                return null;
            }
            return (DynamicObject) obj;
        }

        // keys of the form ${yomemory://env/<type>#<field>} and ${env/<type>#<field>}
        static class PlaceholderKey {
            /**
             * String.valueOf makes the first operand a String; '$' + '{' on its own would add the
             * two char codes as an int.
             */
            private static final String envPrefix =
                    String.valueOf('$') + '{' + "yomemory://env" + File.separator;
            private static final String envPrefixShort =
                    String.valueOf('$') + '{' + "env" + File.separator;

            /**
             * The bare field name, passed to the layout when resolving the value.
             */
            final String name;
            final String envKey;
            final String fallbackKey;

            PlaceholderKey(@NonNull final ObjectType type, final String field) {
                name = field;
                envKey = envPrefix + type.getCode() + '#' + field + '}';
                fallbackKey = envPrefixShort + type.getCode() + '#' + field + '}';
            }
        }
    }

    /**
     * Route info needs the Route addon on the entity; without it the result is null.
     */
    public static class RouteInfoProvider extends BaseInfoProvider {
        RouteInfoProvider() {
            super(ObjectType.ROUTE);
        }

        @Override
        public KeyAliasMap<ValuePair> resolve(@NonNull final KeyAliasMap<AttrType> layerKey,
                @NonNull final BookAccessor book, @NonNull final MutableObjectHolder obj) {
            final DynamicObject dynamicObject = findDynamicObject(layerKey, obj);
            if (dynamicObject == null) {
                return null;
            }
            final RouteAddon addon = (RouteAddon) dynamicObject.getObject().getEntity()
                    .findAddon("Route");
            if (addon == null) {
                return null;
            }
            // An object without a route URL gets no info, before the book is searched for its
            // route.
            final String url = addon.getRouteUrl(dynamicObject);
            if (ObjectUtils.isEmpty(url)) {
                return null;
            }
            // findRoute may return null, which buildInfo turns into a null result.
            final GpsItem item = BookHelper.findRoute(book.getBookConfig(), dynamicObject);
            return buildInfo(layerKey, book, EnvType.ROUTE, item);
        }
    }

    public static class TrackInfoProvider extends BaseInfoProvider {
        TrackInfoProvider() {
            super(ObjectType.TRACK);
        }

        @Override
        public KeyAliasMap<ValuePair> resolve(@NonNull final KeyAliasMap<AttrType> layerKey,
                @NonNull final BookAccessor book, @NonNull final MutableObjectHolder obj) {
            final DynamicObject dynamicObject = findDynamicObject(layerKey, obj);
            if (dynamicObject == null) {
                return null;
            }
            final TimeAddon addon = (TimeAddon) dynamicObject.getObject().getEntity()
                    .findAddon("Time");
            if (addon == null) {
                return null;
            }
            final Long time = addon.readTime(dynamicObject);
            // Non-positive times give no info.
            if (time <= 0) {
                return null;
            }
            final TrackObjTableManager table =
                    book.getBookConfig().getTable(TrackObjTableManager.class);
            // tracks within one day (in milliseconds) after the object's time
            final List tracks = table.search(null, new long[]{time, time + 86400000L});
            if (tracks.isEmpty()) {
                return null;
            }
            final GpsItem track = (GpsItem) tracks.get(0);
            return buildInfo(layerKey, book, EnvType.TRACK, track);
        }
    }

    public static class RatingInfoProvider extends ObjectInfoProvider {
        @Override
        public KeyAliasMap<ValuePair> resolve(@NonNull final KeyAliasMap<AttrType> layerKey,
                @NonNull final BookAccessor book, @NonNull final MutableObjectHolder obj) {
            // Nothing is added unless the book file holds a rating for the entity's code, and
            // creating the record may still yield null.
            if (book.getBookFile().getRatingByKey(obj.getObject().getEntity().getCode()) == null) {
                return null;
            }
            final RatingRecord rating = book.getBookFile().getRatingStore().createRecordFrom(obj.getObject());
            if (rating == null) {
                return null;
            }
            final KeyAliasMap<ValuePair> layers = new KeyAliasMap<>(true);
            // The single entry is keyed by the synonyms of the rating ObjectType and holds a
            // reference URL built from the book and the rating's object.
            layers.put(new Synonyms(ObjectType.RATING), new ValuePair(ValueType.REFERENCE,
                    UrlUtil.buildObjectUrl(book.getBook(), rating.getObject())));
            return layers;
        }
    }
}
