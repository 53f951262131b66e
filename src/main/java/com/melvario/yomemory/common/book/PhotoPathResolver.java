/*
 * Supplies the "path" attribute used to render a photo item. It prefers an existing thumbnail,
 * then the item's own file, and otherwise a resource URI for the missing-image icon. The result is
 * a map holding that single text value.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.ThumbnailPaths;
import com.melvario.yomemory.common.util.ThumbnailUtil;

import java.io.File;

import org.melvario.db.SqliteHelper;
import org.melvario.cache.FileUtils;
import org.melvario.model.Synonyms;
import org.melvario.model.ValueType;
import org.melvario.ui.render.AttrRendererConfig;
import org.melvario.ui.render.RendererResolver;
import org.melvario.ui.render.ValuePair;
import org.melvario.util.KeyAliasMap;

public class PhotoPathResolver implements RendererResolver<PhotoBookItem, SqliteHelper> {

    @Nullable
    @Override
    public KeyAliasMap<ValuePair> resolve(@NonNull KeyAliasMap<AttrRendererConfig.AttrType> attrTypes,
                                          @NonNull SqliteHelper args, @NonNull PhotoBookItem obj) {
        // args is cast to BookContext and its meta to Book, so a SqliteHelper that is not a
        // BookContext throws ClassCastException.
        String path = BookFileUtil.getItemFilePath((Book) ((BookContext) args).getMeta(), obj);
        // Looks for the thumbnail at ThumbnailUtil.fileIconSize.
        String thumbnail = ThumbnailPaths.getThumbnailPath(obj, ThumbnailUtil.fileIconSize);
        // An existing thumbnail is used even when the original file is also present.
        if (new File(thumbnail).exists()) {
            path = thumbnail;
        } else if (!new File(path).exists() &&
                !path.startsWith("android.resource://")) {
            // use default when bad photo
            path = FileUtils.ResourceUris.resourceUriString(YomApp.getInstance(),
                    ThumbnailUtil.missingAppIcon
            );
        }
        KeyAliasMap<ValuePair> map = new KeyAliasMap<>(false);
        // The value is stored as TEXT under a single key, PhotoBookItem.FILE_PATH ("path").
        map.put(new Synonyms(PhotoBookItem.FILE_PATH), new ValuePair(ValueType.TEXT, path));
        return map;
    }
}
