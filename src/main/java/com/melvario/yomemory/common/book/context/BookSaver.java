/*
 * Writes a book type's tag and renderer configuration, its per-category objects and their images
 * into an editing book. saveObjects drives the flow: for each category name it folds the
 * category's tag metadata into the book-level one and merges its renderer data. It then hands the
 * category's object summaries to ObjectSaver, which stores or updates database objects in one
 * transaction per category and uses ImageSaver to copy image attribute files and register them in
 * the file table. After all names, edit versions are bumped, both configs are written, and rating
 * configs are reloaded and saved. saveBookConfig separately copies and registers a book config
 * JSON file.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.context.BookMeta.AddonInitializer;
import com.melvario.yomemory.common.book.context.BookProgressListener.CreateStep;
import com.melvario.yomemory.common.book.context.BookType.TypeHolder;
import com.melvario.yomemory.common.book.context.RendererData.RendererDataStore;
import com.melvario.yomemory.common.book.exception.BookStateException;
import com.melvario.yomemory.common.book.exception.TypedBookException;
import com.melvario.yomemory.common.book.exception.WrappedBookException;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.storage.BookDirType;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.cache.FileUtils;
import org.melvario.db.DatabaseException;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.dynamic.YoObjectHelper;
import org.melvario.a.query.Operator;
import org.melvario.db.BaseObjectTable;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.Entity;
import org.melvario.model.ObjectKey;
import org.melvario.model.Pair;
import org.melvario.model.ObjectKey;
import org.melvario.model.YoClass;
import org.melvario.ui.render.AttrRendererConfig.AttrType;
import org.melvario.ui.render.PageRendererConfig;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.MediaType;
import org.melvario.util.Progress;
import org.melvario.util.ObjectUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * {@link BookType} book saver
 * 
 * @param <T> type of {@link BookMeta}
 * @param <R> type of {@link RendererData}
 * @param <M> type of {@link BookType}
 */
public abstract class BookSaver<T extends BookMeta, R extends RendererData<?>, M extends BookType> extends TypeHolder<M> {

    /**
     * Loads and saves the tag metadata (T) used by saveObjects.
     */
    @NonNull
    public abstract AddonInitializer<T> getTagCreator();

    /**
     * Loads and saves the renderer data (R) used by saveObjects and createRenderer.
     */
    @NonNull
    public abstract RendererDataStore<R> getRendererCreator();

    /**
     * Field-less helper through which saveObjects stores each category's objects.
     */
    private final ObjectSaver objects = new ObjectSaver();

    protected BookSaver(@NonNull final M owner) {
        super(owner);
    }

    /**
     * save config files
     * 
     * @param book book to be saved
     * @param tagCreator tag creator
     * @param tagConfig tag config object
     * @param rendererCreator renderer creator
     * @param rendererConfig renderer config object
     */
    private void saveConfigs(@NonNull final EncryptedBook book,
            @NonNull final AddonInitializer<T> tagCreator,
            @NonNull final T tagConfig,
            @NonNull final RendererDataStore<R> rendererCreator,
            @NonNull final R rendererConfig) {
        // The tag config is written before the renderer config, with the observer marks timing
        // each step inside one save span.
        getObservers().start("save");
        tagCreator.save(book, tagConfig);
        getObservers().reset("tagCreator.saveConfig()");
        rendererCreator.save(book, rendererConfig);
        getObservers().reset("rendererCreator.saveConfig()");
        getObservers().stop("save");
    }

    /**
     * save object list to file config
     *
     * @param context the editing book context
     * @param names category names array
     * @throws java.io.IOException if save file failed
     */
    @SuppressWarnings("unchecked")
    public void saveObjects(@NonNull final BookContext context, @NonNull final String... names) throws IOException {

        // With an empty name list nothing is loaded or written, and edit versions stay unchanged.
        if (CollectionUtils.isEmpty(names)) {
            return;
        }

        final EncryptedBook book = context.getMeta();
        final AddonInitializer<T> initializer = getTagCreator();

        // Both book-level configs must exist; a missing one is reported as FileNotFoundException
        // named after its file.
        T bookMeta = initializer.load(book);
        if (null == bookMeta) {
            throw new FileNotFoundException("tag.json");
        }

        final RendererDataStore<R> dataStore = getRendererCreator();
        R bookRenderer = dataStore.load(book);
        if (null == bookRenderer) {
            throw new FileNotFoundException("renderer.json");
        }

        final RendererManager<R> manager = createRenderer();

        for (final String name : names) {
            // A category without tag metadata skips the upgrade and object saving, but its
            // renderer is still merged.
            final T itemMeta = initializer.loadByKey(name, context);
            if (null != itemMeta) {
                initializer.upgrade(context, bookMeta, itemMeta);
            }

            try {
                // A missing renderer file for a category is ignored.
                final R itemRenderer = dataStore.loadByKey(name, context);
                if (null != itemRenderer) {
                    manager.mergeRenderers(context, bookRenderer, itemRenderer, name);
                }
            } catch (final FileNotFoundException ignore) {
            }

            if (null != itemMeta) {
                // Objects are saved after the merge, against the merged book renderer; the
                // callback is null, so no progress is reported.
                objects.saveObjectBatch(name, context, itemMeta.getAddonInfos(), bookRenderer, null);
            }
        }

        // Edit versions are bumped once per call, not per name, and only after every category
        // succeeded; an exception above leaves both configs unwritten.
        bookMeta.incrementEditVersion();
        bookRenderer.updateEditVersion();
        saveConfigs(book, initializer, bookMeta, dataStore, bookRenderer);

        // Rating configs are reached through the owner's storage for this book; each name is
        // loaded before a single saveConfig.
        final RatingManager<?, ?, ?, ?> ratingManager = getOwner().getStorage().getBook(book.getSequence())
                .getBookFile();
        for (final String name : names) {
            ratingManager.loadRatingConfig(name, context);
        }
        ratingManager.saveConfig();
    }

    /**
     * create new instance of {@link RendererManager}
     *
     * @return newly created renderer creator
     */
    public RendererManager<R> createRenderer() {
        // Each call builds a new manager over the current renderer store.
        return new RendererManager<>(getRendererCreator());
    }

    /**
     * save book config file to book
     *
     * @param book book to be added config file
     * @param sourcePath json file path
     * @param context the book context
     * @throws java.io.IOException if config file copy failed
     */
    public void saveBookConfig(@NonNull final EncryptedBook book, @NonNull final String sourcePath,
            @NonNull final BookContext context) throws IOException {
        final String sourceFile;
        try {
            // Copies book_config.json from sourcePath under the same name; a FileNotFoundException
            // from the copy ends the call quietly.
            sourceFile = BookFileUtil.copyBookFile(book, sourcePath, "book_config.json", "book_config.json");
        } catch (final FileNotFoundException ignore) {
            return;
        }

        // A row already registered for the copied file is kept, as an upgrade saves it per step.
        if (null != context.getTable(FileTableManager.class).findBySourceFile(sourceFile)) {
            return;
        }
        // New file row owned by the book's author and sequence, typed as JSON for the copied path.
        final FileBookItem fileBookItem = new FileBookItem(book.getAuthor(), book.getSequence());
        fileBookItem.setFileType(BookFileType.JSON, sourceFile);

        // An insert id of -1 or lower is treated as failure.
        if (-1L >= context.getTable(FileTableManager.class).insert(fileBookItem)) {
            throw new DatabaseException("cannot save book config file", null);
        }
    }

    /**
     * data structure manages saved images
     */
    protected static class ImageSaver {

        /**
         * copy and save image
         *
         * @param path book path
         * @param book book
         * @param fileTable file table manager
         * @param name image source name
         * @param targetName image target name
         * @return saved file book item data object
         */
        protected static FileBookItem saveImage(@NonNull final String path, @NonNull final EncryptedBook book,
                @NonNull final FileTableManager fileTable, @NonNull final String name,
                @NonNull final String targetName) {
            // Only names whose suffix maps to an image file type are accepted; an unknown suffix
            // fails before any copy.
            final BookFileType fileType = BookFileType.findBySuffix(name);
            if (null == fileType || MediaType.IMAGE != fileType.getTopType()) {
                throw new WrappedBookException(book.getSequence(),
                        "Unsupported image file: " + path + File.separator + name);
            }

            final String imagePath;
            try {
                // Both kinds of copy failure are wrapped with the book's sequence.
                imagePath = BookFileUtil.copyBookFile(book, path, name, targetName);
            } catch (final IOException | BookStateException e) {
                throw new WrappedBookException(book.getSequence(), "copy image file failed", e);
            }

            // Reuses the existing row for the copied path, so repeated saves add no duplicate
            // rows.
            final FileBookItem fileBookItem = fileTable.findBySourceFile(imagePath);
            if (null != fileBookItem) {
                return fileBookItem;
            }

            final FileBookItem newFileBookItem = new FileBookItem(book.getAuthor(), book.getSequence());
            newFileBookItem.setFileType(fileType, imagePath);

            // An insert id of -1 or lower becomes WrappedBookException.
            if (-1L >= fileTable.insert(newFileBookItem)) {
                throw new WrappedBookException(book.getSequence(), "save image file failed");
            }

            return newFileBookItem;
        }

        /**
         * collect image file to save
         *
         * @param book book
         * @param path path to collect files
         * @param encryptedBook the book
         * @param classManager class manager
         * @param fileTable file table manager
         * @param config renderer config
         * @return object image collection to be saved
         */
        @NonNull
        static List<Pair<String, FileBookItem>> collectImages(@NonNull final BookMeta.Summary book,
                @NonNull final String path, @NonNull final EncryptedBook encryptedBook,
                @NonNull final ClassManager classManager, @NonNull final FileTableManager fileTable,
                @NonNull final RendererData config) {

            final List<Pair<String, FileBookItem>> imageList = new ArrayList<>();

            // The summary's name must be a class known to the class manager, or TypedBookException
            // is thrown.
            final YoClass yoClass = classManager.findClass(book.getName());
            if (null == yoClass) {
                throw new TypedBookException(encryptedBook.getSequence(), book.getName());
            }

            // An attribute counts only if its value is non-null, its string form is non-empty and
            // the class defines it.
            for (final String attributeName : book.getAttributes().keySet()) {
                final Object value = book.getAttributes().get(attributeName);
                if (null == value) {
                    continue;
                }
                final String stringValue = String.valueOf(value);
                if (ObjectUtils.isEmpty(stringValue)) {
                    continue;
                }

                if (null == yoClass.findAttribute(attributeName)) {
                    continue;// this attribute is not defined in the class, move to next attribute
                }

                // Every renderer type with a page config for this class is checked, and any that
                // marks the attribute as IMAGE triggers a copy.
                final OverlayStore configData = config.getData();
                for (final RendererType type : configData.getKeys()) {
                    final PageRendererConfig rendererConfig = configData.getItem(type, book.getName());
                    if (null == rendererConfig) {
                        continue;
                    }
                    final AttrType attrType = rendererConfig.getAttrTypes().get(attributeName);
                    if (null != attrType && AttrType.IMAGE == attrType) {
                        // The file is copied under the object directory name, then the class name,
                        // then the value; value a.png for class Tree lands in the object
                        // directory's Tree folder as a.png.
                        final FileBookItem fileBookItem = saveImage(path, encryptedBook, fileTable, stringValue,
                                BookDirType.OBJECT.getFilename() + File.separator + book.getName() + File.separator
                                        + stringValue);
                        // The attribute value in the summary is replaced with an object URL for
                        // the file row, and the pair records which attribute owns the file.
                        book.getAttributes().put(attributeName, UrlUtil.buildObjectUrl(fileBookItem));
                        imageList.add(new Pair<String, FileBookItem>(attributeName, fileBookItem));
                    }
                }
            }
            return imageList;
        }

    }

    /**
     * data structure manages saved objects
     */
    protected class ObjectSaver {

        /**
         * save object list to db with given category name
         *
         * @param className class name of objects to be saved
         * @param context book context
         * @param objectMetas book metas to be saved
         * @param config config object
         * @param callback progress listener
         * @return saved object list
         * @throws org.melvario.db.DatabaseException if database operation failed
         */
        @SuppressWarnings("UnusedReturnValue")
        private List<DynamicObject> saveObjectBatch(@NonNull final String className,
                @NonNull final BookContext context, @NonNull final Collection<BookMeta.Summary> objectMetas,
                @NonNull final RendererData config, @Nullable final BookProgressListener callback) {

            final List<DynamicObject> resultList = new ArrayList<>();
            final EncryptedBook book = context.getMeta();
            final ClassManager classManager = context.getClassManager();
            final FileTableManager fileTable = context.getTable(FileTableManager.class);
            final YoObjectHelper cache = context.getCache();
            final ObjectRelationTableManager relationTable = context.getTable(ObjectRelationTableManager.class);

            // Progress counts items: an initial 0 is sent, then each item reports its index before
            // processing, so 3 summaries report 0, 0, 1, 2.
            if (null != callback) {
                callback.onProgress(new Progress<>(CreateStep.OBJECT_IMP, objectMetas.size(), 0L));
            }
            // All objects of the batch share one transaction, marked successful only after the
            // last one; any exception ends it unmarked.
            context.startTransaction();
            try {
                int step = 0;
                for (final BookMeta.Summary objectMeta : objectMetas) {
                    if (null != callback) {
                        callback.onProgress(new Progress<>(CreateStep.OBJECT_IMP, objectMetas.size(), step++));
                    }

                    final YoClass yoClass = classManager.findClass(objectMeta.getName());
                    // Summaries whose class is unknown are skipped and not returned.
                    if (null == yoClass) {
                        continue;
                    }

                    DynamicObject object = null;
                    // An objGid attribute that converts to a non-default id means the object is
                    // looked up instead of created. If the lookup finds nothing, it is created
                    // below.
                    final String objGid = objectMeta.getAttributes().get(BaseObjectTable.objGid.name);
                    if (null != objGid) {
                        final long globalId = ObjectUtils.toLong(objGid, Entity.DEFAULT_ID.longValue());
                        if (Entity.DEFAULT_ID.longValue() != globalId) {
                            // object with a global id: load the existing one
                            object = cache.loadObjectByColumn(objectMeta.getName(), globalId,
                                    ObjectKey.ZERO_ID.longValue());
                        }
                    }

                    List<ObjectKey> imageList = null;
                    if (null == object) {
                        // A newly created object has no old images to clear.
                        imageList = new ArrayList<>();
                        object = yoClass.createFromMaps(objectMeta.getAttributes(), objectMeta.getNestedAttributes());
                        // A failed save aborts the whole batch.
                        if (!context.getCache().saveObject(object)) {
                            throw new DatabaseException("save object failed: " + objectMeta, null);
                        }
                    } else {
                        //get all associated images, and remove old relations (images)
                        imageList = relationTable.findRelatedObjectsFiltered(object.getObject().getEntity(),
                                object.getKey().getId(), "RENDERER_IMAGE%", Operator.LIKE);
                    }

                    // Only FILE-type related keys are cleared: the file row is deleted, a failed
                    // deletion is only logged, and the file on disk is removed when the row was
                    // found.
                    for (final ObjectKey deleted : imageList) {
                        final String type = deleted.getType();
                        if (!ObjectType.FILE.getCode().equals(type)) {
                            continue;
                        }
                        final FileBookItem fileBookItem = fileTable.findById(deleted.getId());
                        if (!fileTable.deleteObjectById(deleted.getId())) {
                            LogUtil.warn(BookSaver.this.getName(),
                                    "remove object image failed: object=" + object + ", image=" + fileBookItem, null);
                        }
                        if (null != fileBookItem) {
                            FileUtils.deleteSafely(new File(fileBookItem.getSourceFile()));
                        }
                    }

                    // Images are collected after old ones are cleared. Their relations are named
                    // RENDERER_IMAGE# plus the attribute, which the LIKE pattern above matches on
                    // a later save.
                    final List<Pair<String, FileBookItem>> createdImages = ImageSaver.collectImages(objectMeta, className,
                            book, classManager, fileTable, config);

                    for (final Pair<String, FileBookItem> image : createdImages) {
                        // A failed relation insert aborts the batch.
                        if (!relationTable.addRelationByRef(object, image.getSecond(), "RENDERER_IMAGE#" + image.getFirst())) {
                            throw new DatabaseException("save object-image relation failed: " + objectMeta, null);
                        }
                    }

                    resultList.add(object);
                }

                context.markTransactionSuccessful();
            } finally {
                context.endTransaction();
            }

            // Holds every saved or updated object, in input order.
            return resultList;
        }

    }

}
