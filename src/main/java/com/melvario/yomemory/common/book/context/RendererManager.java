/*
 * Moves rendered page and layer images into a book's file table and keeps the stored renderer data
 * in step with them. loadRenderers loads the book's current renderer data, merges data from each
 * source path into it through mergeRenderers, which saves background images with
 * applyRenderedImages and merges templates, then bumps the edit version and saves. saveLayerImage
 * replaces one layer's background file and relation row, then updateRenderedImage writes that
 * layer's view back into stored data. exportRenderer writes a rebuilt copy as renderer.json next
 * to the image files it names. Relation rows added or removed here use Long.MAX_VALUE as the id
 * part of the key.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.storage.RendererPaths;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.map.layer.marker.LayerItemHolder;
import com.melvario.yomemory.common.util.UrlUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.melvario.cache.FileUtils;
import org.melvario.cache.FileUtils.WriteMode;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.ObjectKey;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

@SuppressWarnings("UnusedParameters")
public class RendererManager<R extends RendererData<?>> {
    @NonNull
    final RendererData.RendererDataStore<R> store;

    public RendererManager(@NonNull final RendererData.RendererDataStore<R> store) {
        this.store = store;
    }

    public void applyRenderedImages(@NonNull final String groupId, @NonNull final EncryptedBook book,
                                    @NonNull final BookContext bookContext,
                                    @NonNull final RendererType rendererType,
                                    @Nullable final Map<String, PageRendererConfig> oldStore,
                                    @Nullable final Map<String, PageRendererConfig> newStore) {
        // Nothing happens when the incoming map is null or empty.
        if (CollectionUtils.isEmpty(newStore)) return;
        final ObjectRelationTableManager objectRelationTable =
                bookContext.getTable(ObjectRelationTableManager.class);
        final FileTableManager fileTable =
                bookContext.getTable(FileTableManager.class);
        for (Map.Entry<String, PageRendererConfig> entry : newStore.entrySet()) {
            final String oldKey = entry.getKey();
            // The old entry is matched by the incoming key; with no old entry, nothing is removed
            // for this key.
            PageRendererConfig oldValue = oldStore == null ? null : oldStore.get(oldKey);
            final ObjectDescriptor imageDesc = oldValue == null ? null :
                    ObjectDescriptor.ObjectDescriptors.parse(oldValue.getBackground());
            // The old file row and its file on disk are removed without checking other referrers,
            // and the relation row is dropped even when no file row was found.
            if (imageDesc != null) {
                final FileBookItem image = fileTable.findById(imageDesc.getId());
                if (image != null) {
                    fileTable.deleteObjectById(image.getObject().getId());
                    final String imagePath = image.getSourceFile();
                    FileUtils.deleteSafely(new File(imagePath));
                }
                objectRelationTable.deleteRelationRow(oldKey, Long.MAX_VALUE,
                        ObjectType.FILE.getCode(), imageDesc.getId(), null);
            }

            final PageRendererConfig pageRendererConfig = entry.getValue();
            final String newImagePath = pageRendererConfig.getBackground();
            // Entries without a background keep their config unchanged and get no relation.
            if (ObjectUtils.isEmpty(newImagePath)) continue;
            // The image is saved under groupId through a temporary tile path for this key and
            // type; the config's background is then rewritten to the saved file's object URL.
            final FileBookItem image = BookSaver.ImageSaver.saveImage(groupId, book, fileTable, newImagePath,
                    RendererPaths.getTempTilePath(book, oldKey, rendererType));
            pageRendererConfig.setBackground(UrlUtil.buildObjectUrl(image));
            // The relation tag combines RENDERER_IMAGE with the renderer type key, e.g.
            // RENDERER_IMAGE/ followed by that key.
            objectRelationTable.addRelation(oldKey, Long.MAX_VALUE, ObjectType.FILE.getCode(),
                    image.getObject().getId(), "RENDERER_IMAGE/" + rendererType.getKey());
        }
    }


    public boolean saveLayerImage(@NonNull final BookAccessor book,
                                  @NonNull final LayerItemHolder layerHolder,
                                  @NonNull final String newImagePath) {
        final BookContext bookContext = book.getBookConfig();
        final ObjectRelationTableManager objectRelationTable =
                bookContext.getTable(ObjectRelationTableManager.class);
        final FileTableManager fileTable = bookContext.getTable(FileTableManager.class);
        final PageRendererConfig view = layerHolder.getView();
        // The layer's current background is read as an object descriptor; if none parses, only the
        // new image is stored.
        final ObjectDescriptor oldImage = ObjectDescriptor.ObjectDescriptors.parse(view.getBackground());
        final String layerKey = layerHolder.getItem().getCode();
        final RendererType layerSource = layerHolder.getLayerSource();
        if (oldImage != null) {
            final FileBookItem oldFile = fileTable.findById(oldImage.getId());
            if (oldFile != null) {
                final List<ObjectKey> relatedKeys = objectRelationTable.findRelatedObjectsByRef(oldFile);
                boolean safeToDelete;
                // The old file is deleted only if nothing refers to it, or if every referrer
                // matches the layer key with id Long.MAX_VALUE. The relation row below is removed
                // either way.
                if (relatedKeys.size() >= 1) {
                    safeToDelete = true;
                    for (final ObjectKey objectKey : relatedKeys) {
                        safeToDelete &= ObjectUtils.equalsLoosely(objectKey.getType(), layerKey) &&
                                Long.MAX_VALUE == objectKey.getId();
                    }
                } else {
                    safeToDelete = true;
                }
                if (safeToDelete) {
                    fileTable.deleteObjectById(oldFile.getObject().getId());
                    final String imagePath = oldFile.getSourceFile();
                    FileUtils.deleteSafely(new File(imagePath));
                }
            }
            objectRelationTable.deleteRelationRow(layerKey, Long.MAX_VALUE, oldImage.getType(), oldImage
                    .getId(), null);
        }

        // The new image is copied to a tile path fixed by layer key and source, overwriting any
        // file already there.
        final String fileName = RendererPaths.getTilePath(book.getBook(), layerKey, layerSource);
        if (!FileUtils.StreamCopier.copyFile(newImagePath, fileName, WriteMode.OVERWRITE)) {
            return false;
        }
        // An existing row for that path is reused, so repeated saves do not insert duplicates; an
        // insert result of -1 or less counts as failure.
        FileBookItem newFile = fileTable.findBySourceFile(fileName);
        if (newFile == null) {
            final EncryptedBook encryptedBook = book.getBook();
            newFile = new FileBookItem(encryptedBook.getAuthor(), encryptedBook.getSequence());
            newFile.setFileType(BookFileType.PNG, fileName);
            if (-1L >= fileTable.insert(newFile)) return false;
        }
        // The view's background changes before the relation is added, so a false return below can
        // leave the view already updated.
        view.setBackground(UrlUtil.buildObjectUrl(newFile));
        if (!objectRelationTable.addRelation(layerKey, Long.MAX_VALUE, ObjectType.FILE.getCode(),
                newFile.getObject().getId(), "RENDERER_IMAGE/" + layerSource.getKey()))
            return false;
        // The final result depends on writing the updated view into the stored renderer data.
        return this.updateRenderedImage(book, layerHolder);
    }

    public boolean updateRenderedImage(@NonNull final BookAccessor book,
                                       @NonNull final LayerItemHolder layerHolder) {
        final EncryptedBook encryptedBook = book.getBook();
        final String layerName = layerHolder.getItem().getCode();
        // Any exception from load or save gives false; missing renderer data still counts as
        // success.
        try {
            final R renderer = this.store.load(encryptedBook);
            if (renderer != null) {
                // Replaces the stored item for this layer name and source with the holder's
                // current view.
                renderer.getData().setItemByName(layerName, layerHolder.getLayerSource(), layerHolder.getView());
                this.store.save(encryptedBook, renderer);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Map<String, Set<RendererType>> loadRenderers(@NonNull final BookContext book,
                                                        @NonNull final String... sourcePathes)
            throws IOException {
        // Returns an empty map when no paths are given.
        if (CollectionUtils.isEmpty(sourcePathes)) return new HashMap<>();
        final EncryptedBook encryptedBook = book.getMeta();
        R existingRenderer = this.store.load(encryptedBook);
        final HashMap<String, Set<RendererType>> result = new HashMap<>();
        // Without existing renderer data, nothing is merged or saved and the result stays empty,
        // even if sources exist.
        if (existingRenderer != null) {
            for (final String sourcePath : sourcePathes) {
                // Each source path is loaded on its own and also serves as the group id for the
                // images saved from it; sources with no data are skipped.
                final R ratingConfig = this.store.loadByKey(sourcePath, book);
                if (ratingConfig == null) continue;
                for (final Map.Entry<String, Set<RendererType>>
                        values : mergeRenderers(book, existingRenderer, ratingConfig, sourcePath).entrySet()) {
                    // Ids from all sources are pooled, so an id found in two sources collects the
                    // renderer types of both.
                    CollectionUtils.addAllToSet(result, values.getKey(), values.getValue());
                }
            }
            // The edit version is bumped and saved once per call, after all sources, even when
            // every source was skipped.
            existingRenderer.updateEditVersion();
            this.store.save(encryptedBook, existingRenderer);
        }
        return result;
    }

    protected Map<String, Set<RendererType>> mergeRenderers(@NonNull final BookContext book,
                                                            @NonNull final R existingRenderer,
                                                            @NonNull final R oldRenderer,
                                                            @NonNull final String groupId) {
        final EncryptedBook encryptedBook = book.getMeta();
        final OverlayStore newStore = oldRenderer.getData();
        final OverlayStore existStore = existingRenderer.getData();

        // Images are handled first for every type, so the incoming configs carry book object URLs
        // before their maps are copied into the existing store below.
        for (final RendererType rendererType : newStore.getKeys()) {
            this.applyRenderedImages(groupId, encryptedBook, book, rendererType,
                    existStore.getItems(rendererType), newStore.getItems(rendererType));
        }

        final HashMap<String, Set<RendererType>> result = new HashMap<>();

        for (final RendererType rendererType : newStore.getKeys()) {
            final Map<String, PageRendererConfig> items = newStore.getItems(rendererType);
            if (items == null) continue;
            // Hands the incoming map, with its rewritten backgrounds, to the existing store under
            // the same renderer type.
            existStore.setItems(rendererType, items);
            // Example: id A present under two renderer types yields A mapped to both types in the
            // result.
            for (String id : items.keySet())
                CollectionUtils.addToSet(result, id, rendererType);
        }

        this.mergeTemplates(existingRenderer, oldRenderer);
        return result;
    }

    protected void mergeTemplates(@NonNull final R existingRenderer,
                                  @NonNull final R oldRenderer) {
        final TemplateMap detailTemplates = existingRenderer.getTemplates();
        // Incoming templates replace same-named existing ones; when the existing side has no
        // templates, the incoming map is set directly.
        if (detailTemplates != null) {
            detailTemplates.merge(oldRenderer.getTemplates());
        } else {
            existingRenderer.setTemplates(oldRenderer.getTemplates());
        }
    }

    @SneakyThrows
    public void exportRenderer(@NonNull final BookAccessor book,
                               @NonNull final R renderer, @NonNull final String exportPath) {
        // Filled by rebuildWith; each entry is then read as a source file path and a file name
        // relative to exportPath.
        final HashMap<String, String> usedLayersMap = new HashMap<>();
        final RendererData<?> newRenderer = renderer.rebuildWith(book, usedLayersMap);
        newRenderer.onReading();
        final String jsonString = new Gson().toJson(newRenderer);
        final String path = exportPath + File.separator + "renderer.json";
        final IOException e = FileUtils.TextFile.writeText(path, jsonString, WriteMode.OVERWRITE);
        // A failed JSON write stops the export before any image is copied.
        if (e != null) throw e;
        for (Map.Entry<String, String> entry : usedLayersMap.entrySet()) {
            final String sourcePath = entry.getKey();
            final String targetPath = exportPath + File.separator + entry.getValue();
            // Copy results are not checked, so a failed image copy does not stop the remaining
            // ones.
            FileUtils.StreamCopier.copyFile(sourcePath, targetPath, WriteMode.OVERWRITE);
        }
    }
}
