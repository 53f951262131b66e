/*
 * Builds paths for rendered tile images inside a book's RENDERER folder and lists existing tile
 * files. Tile names have the form "<id>_<rendererKey>[_<size>px]_<pngSuffix>", one subfolder per
 * object type code. getTileFilePath takes the size from the argument or, when that is zero or
 * below, from the matching layer item's view. Every book-based method rejects format versions
 * above 4.
 */
package com.melvario.yomemory.common.book.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.exception.BookStateException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.marker.RendererType;

import org.melvario.geom.DrawUtils;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.ObjectKey;
import org.melvario.ui.render.PageRendererConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public class RendererPaths extends BookPaths {

    private static final BookDirType rendererType = BookDirType.RENDERER;

    public static String tileFileName(@NonNull String name, @NonNull RendererType rendererType) {
        // Joins the name and renderer key with an underscore and adds the PNG suffix after a dot,
        // for example "a_k.<pngSuffix>". The names from buildTileFileName use an underscore before
        // the suffix instead.
        return name + "_" + rendererType.getKey()
                + "." + BookFileType.PNG.getSuffix();
    }

    @NonNull
    public static String getTilePath(@NonNull EncryptedBook book, @NonNull String name, @NonNull RendererType rendererType) {
        if (book.getFormatVersion() > 4) throw new UnsupportedBookFormatException(book);
        return getBookFilePath(book, RendererPaths.rendererType) + File.separator
                + tileFileName(name, rendererType);
    }

    @NonNull
    public static String getTempTilePath(@NonNull EncryptedBook book, @NonNull String name, @NonNull RendererType rendererType) {
        if (book.getFormatVersion() > 4) throw new UnsupportedBookFormatException(book);
        // resolveBookFile returns only the renderer folder name, so this gives a path relative to
        // the book directory, not an absolute one.
        return resolveBookFile(book, RendererPaths.rendererType) + File.separator
                + tileFileName(name, rendererType);
    }

    @NonNull
    public static String getRendererDir(@NonNull BookAccessor reader, @NonNull String typeCode) {
        final EncryptedBook book = reader.getBook();
        if (book.getFormatVersion() > 4) throw new UnsupportedBookFormatException(book);
        // Each object type code gets its own subfolder under the renderer folder.
        return getBookFilePath(book, rendererType) + File.separator + typeCode;
    }

    private static Pattern buildTileNamePattern(@Nullable long markerId, @Nullable RendererType rendererType) {
        // <id>_<rendererKey>[_<size>px]_<pngSuffix>
        return Pattern.compile((markerId > 0 ? String.valueOf(markerId) : "[0-9a-zA-Z]+")
                + "_" + (rendererType != null ? rendererType.getKey() : "[0-9a-zA-Z_]+") + "(_\\d+px)?"
                + "_" + BookFileType.PNG.getSuffix());
    }

    @NonNull
    public static String buildTileFileName(@NonNull MutableObjectHolder objectHolder,
                                           @NonNull RendererType rendererType, int bytesQuota) {
        // <id>_<rendererKey>[_<size>px]_<pngSuffix>
        return objectHolder.getObject().getId() + "_" + rendererType.getKey() + (bytesQuota <= 0 ? "" : "_" + bytesQuota + "px")
                + "_" + BookFileType.PNG.getSuffix();
    }

    @NonNull
    public static File[] listTileFiles(@NonNull BookAccessor reader,
                                       @NonNull final RendererType type, @NonNull String typeCode) {
        final File[] files = new File(getRendererDir(reader, typeCode)).listFiles(new FilenameFilter() {
            // With id 0 the pattern accepts any id. find() also accepts names that only contain a
            // match, unlike the whole-name matches() in listTileFilesByKey.
            final Pattern pattern = buildTileNamePattern(0, type);

            @Override
            public boolean accept(File dir, String filename) {
                return pattern.matcher(filename).find();
            }
        });
        // A missing or unlistable directory gives an empty array instead of null.
        return files == null ? new File[0] : files;
    }

    @NonNull
    public static File[] listTileFilesByKey(@NonNull BookAccessor reader, @NonNull final RendererType rendererType,
                                            @NonNull final MutableObjectHolder objectHolder) {
        final File[] files = new File(getRendererDir(reader, objectHolder.getObject().getType())).listFiles(new FilenameFilter() {
            final Pattern pattern = buildTileNamePattern(objectHolder.getObject().getId(), rendererType);

            @Override
            public boolean accept(File dir, String filename) {
                return pattern.matcher(filename).matches();
            }
        });
        return files == null ? new File[0] : files;
    }

    @NonNull
    public static String getTileFilePath(@NonNull BookAccessor reader,
                                         @NonNull RendererType rendererType,
                                         @NonNull MutableObjectHolder objectHolder,
                                         int sizePx) {
        final EncryptedBook book = reader.getBook();
        if (book.getFormatVersion() > 4) throw new UnsupportedBookFormatException(book);
        // An object with the zero id throws before any path is built.
        if (ObjectKey.ZERO_ID.longValue() == objectHolder.getObject().getId())
            throw new BookStateException();
        // An explicit positive size takes priority over the layer configuration.
        if (sizePx > 0) return getRendererDir(reader, objectHolder.getObject().getType())
                + File.separator + buildTileFileName(objectHolder, rendererType, sizePx);
        // Without an explicit size, the size comes from the layer item for this renderer and
        // entity. If there is none, the name has no size part.
        final LayerItemHolder layerItem = reader.getRatingConfig().getStore().findLayerItemByKind(rendererType, objectHolder.getObject().getEntity());
        if (layerItem == null)
            return getRendererDir(reader, objectHolder.getObject().getType())
                    + File.separator + buildTileFileName(objectHolder, rendererType, -1);
        final PageRendererConfig pageRendererConfig = layerItem.getView();
        // The smaller of the view's width and height goes through dpToPx and is truncated to an
        // int. For example, at a density of 2 a 48 by 60 view gives 96, so the name ends
        // "_96px_<pngSuffix>".
        final int bytesQuota = (int) (DrawUtils.dpToPx((float) Math.min(pageRendererConfig.getWidth(), pageRendererConfig.getHeight())));
        return getRendererDir(reader, objectHolder.getObject().getType())
                + File.separator + buildTileFileName(objectHolder, rendererType, bytesQuota);
    }
}
