/*
 * Static helpers that manage a book's document items: building their file paths, linking documents
 * to objects, attaching photos and image files, and removing them again. Database changes go
 * through the context's table managers inside one transaction per call; success is marked only
 * after every step succeeds, and endTransaction runs in finally, so an early return or exception
 * leaves the transaction unmarked. Adding items inserts rows and relations, appends rendered
 * markup to the document's source file and updates the in-memory lists. Removing items deletes
 * relations and strips their URLs from the source text. After the source changes, refreshDocument
 * deletes the cached HTML file at buildHtmlPath and decodes the object to HTML again.
 */
package com.melvario.yomemory.common.book.document;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.AppPaths;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.BookScreen;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.TaggedData;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.document2.DocumentCodec.DocumentBackup;
import com.melvario.yomemory.common.book.document2.DocumentCodec.DocumentDecoder;
import com.melvario.yomemory.common.book.document2.Renderer;
import com.melvario.yomemory.common.book.exception.BookObjectException;
import com.melvario.yomemory.common.book.gps.BookHelper;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.gps.PhotoTable;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.gps.YmdTableManager;
import com.melvario.yomemory.common.book.storage.BookDirType;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.storage.BookPaths;
import com.melvario.yomemory.common.book.ui.photo.PhotoImporter;
import com.melvario.yomemory.common.book.ui.tag.detail.TagDetailLoader;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.ThumbnailUtil;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.v3.book.page.BookInfo;
import com.melvario.yomemory.v3.book.table.BookPageTable;
import com.melvario.yomemory.v3.book.table.PageTableManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.melvario.cache.FileUtils;
import org.melvario.cache.FileUtils.WriteMode;
import org.melvario.model.DynamicObject;
import org.melvario.model.MapEntry;
import org.melvario.model.Message2;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.TypedItem;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.mvc.FragmentController;
import org.melvario.mvc.Named;
import org.melvario.ui.UiUtil;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.MediaType;
import org.melvario.util.ObjectUtils;

public class BookDocumentUtil implements Named {

    /**
     * Code of the HTML show type, used as the relation tag for the stylesheet link that
     * createCssItem maintains.
     */
    public static final String htmlType = BookPage.PageShowType.HTML.getCode();

    /** The manifest's FileProvider, which hands a folder to another app as a content URI. */
    private static final String FILE_PROVIDER = "com.melvario.yomemory.fileprovider";

    @NonNull
    @Override
    public String getName() {
        // The same name is used as the log tag in changePath and createYmdFile.
        return "YmdUtil";
    }

    /**
     * Points the document to a new source file and links it to the object.
     */
    public static boolean changePath(@NonNull BookContext context,
        @NonNull MutableObjectHolder object, @NonNull DocumentBook document,
        @NonNull String editedUrl) {
        // Returns false before any transaction opens when no store exists for the object's type.
        if (null == context.getStore(object.getKey().getType())) {
            return false;
        }
        context.startTransaction();
        try {
            // The source update and the new relation commit together; if either returns false or
            // throws, neither is marked successful.
            if (!context.getTable(YmdTableManager.class).updateSourceFile(document, editedUrl)) {
                return false;
            }
            if (!context.getTable(ObjectRelationTableManager.class)
                    .addRelationByRef(object, document, null)) {
                return false;
            }
            context.markTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtil.error("YmdUtil", "changePath", e);
            return false;
        } finally {
            context.endTransaction();
        }
    }

    @Nullable
    public static String buildDocumentPath(@NonNull EncryptedBook book,
        @NonNull MutableObjectHolder object) {
        final String dir = AppPaths
            .getDocumentPath(book.getFormatVersion(), book.getSequence(),
                object.getObject().getEntity());
        // A null directory from AppPaths makes createYmdFor return null.
        if (null == dir) {
            return null;
        }
        // With directory "/d" and object id 42 this gives "/d/42." followed by the DOC suffix.
        String path = String.format(Locale.US, "%1$s/%2$d.%3$s", dir, object.getObject().getId(),
            BookFileType.DOC.getSuffix());
        // A BookPage with a non-empty title gets "<id>-<title>" instead, e.g.
        // "/d/42-Trip.<suffix>"; the title goes into the name as it is.
        if (BookPage.class.isInstance(object)) {
            final BookPage page = (BookPage) object;
            final String title = page.getTitle();
            if (!ObjectUtils.isEmpty(title)) {
                path = String.format(Locale.US, "%1$s/%2$d-%3$s.%4$s", dir, page.getId(), title,
                    BookFileType.DOC.getSuffix());
            }
        }
        // Creates the parent folder so the caller can write the file at once.
        FileUtils.makeDirectories(new File(path).getParent());
        return path;
    }

    /**
     * Location of the rendered HTML copy, named by document id in the book's DOCUMENT folder;
     * refreshDocument and createDocumentFile delete it so it is rebuilt.
     */
    public static String buildHtmlPath(@NonNull EncryptedBook book, @NonNull DocumentBook ymd) {
        final String dir = BookPaths.getBookFilePath(book, BookDirType.DOCUMENT);
        return dir + File.separator + ymd.getObject().getId() + "." +
            BookFileType.HTML.getSuffix();
    }

    /**
     * Replaces the object's document links and deletes old documents that are no longer linked.
     */
    public static boolean linkDocument(@NonNull BookContext context,
        @NonNull MutableObjectHolder object, @NonNull DocumentBook document) {
        context.startTransaction();
        try {
            // Only v3 pages store the document's plug id in their content id column; other objects
            // skip this step.
            if (com.melvario.yomemory.v3.book.BookPage.class.isInstance(object)) {
                if (!context.getTable(PageTableManager.class)
                        .updateFields(
                            (com.melvario.yomemory.v3.book.BookPage) object,
                            MapEntry.of(BookPageTable.contentIdColumn, document.getPlug().getId()))) {
                    return false;
                }
            }
            final ObjectRelationTableManager relationTableManager = context
                .getTable(ObjectRelationTableManager.class);
            // Ids of previously linked documents are captured before the relations are deleted, so
            // orphans can be found afterwards.
            final List<Long> docs = relationTableManager.findRelatedIdsByKey(
                object.getKey().getType(), object.getKey().getId(),
                ObjectType.BOOK_DOCUMENT.getCode());
            if (!relationTableManager.deleteRelationsBetween(object.getKey(), ObjectType.BOOK_DOCUMENT)) {
                return false;
            }
            if (!CollectionUtils.isEmpty(docs)) {
                final YmdTableManager ymdTableManager = context
                    .getTable(YmdTableManager.class);
                // An old document is kept while any object still relates to it and deleted only
                // when none does; a failed delete returns false and the transaction is left
                // unmarked.
                for (final Long doc : docs) {
                    if (!CollectionUtils.isEmpty(relationTableManager
                        .findRelatedObjectsById(ObjectType.BOOK_DOCUMENT.getCode(), doc))) {
                        continue;
                    }
                    if (ymdTableManager.deleteObjectById(doc)) {
                        continue;
                    }
                    return false;
                }
            }
            // The new link is added last and decides the result. There is no catch, so an
            // exception propagates after endTransaction.
            final boolean result = relationTableManager
                .addRelation(object.getKey(), document.getPlug(), null);
            if (result) {
                context.markTransactionSuccessful();
            }
            return result;
        } finally {
            context.endTransaction();
        }
    }

    /**
     * Writes the source path through the book's YmdTableManager without opening a transaction of
     * its own.
     */
    static boolean updateSourceFile(
        @NonNull BookAccessor book, @NonNull DocumentBook document,
        @NonNull String sourceFile) {
        return book.getBookConfig().getTable(YmdTableManager.class)
                   .updateSourceFile(document, sourceFile);
    }

    public static FileBookItem createCssItem(
        @NonNull BookAccessor book, @NonNull MutableObjectHolder object,
        @NonNull String path) {
        final BookContext context = book.getBookConfig();
        final EncryptedBook owner = context.getMeta();
        context.startTransaction();
        try {
            final FileTableManager fileTableManager = context
                .getTable(FileTableManager.class);
            // Reuses the file row already recorded for this path; otherwise inserts a new CSS
            // item, and an insert count of 0 or less returns null.
            FileBookItem item = fileTableManager.findBySourceFile(path);
            if (null == item) {
                item = new FileBookItem(owner.getAuthor(), owner.getSequence());
                item.setFileType(BookFileType.CSS, path);
                if (0 >= fileTableManager.insert(item)) {
                    return null;
                }
            }

            final ObjectRelationTableManager relationTableManager = context
                .getTable(ObjectRelationTableManager.class);

            // Clears the object's relations tagged htmlType before linking this item with the same
            // tag.
            if (!relationTableManager.deleteRelationsByRef(object, htmlType)) {
                return null;
            }
            if (!relationTableManager.addRelationByRef(object, item, htmlType)) {
                return null;
            }
            context.markTransactionSuccessful();

            return item;
        } catch (Exception e) {
            // Any exception returns null without logging, with the transaction left unmarked.
            return null;
        } finally {
            context.endTransaction();
        }
    }

    public static boolean addPhotoFiles(
        @NonNull BookScreen screen, @NonNull MutableObjectHolder object,
        @NonNull DocumentBook document, @NonNull String path) {
        if (ObjectUtils.isEmpty(path)) {
            return false;
        }
        // The path argument is a comma-separated list; "a.jpg,b.jpg" yields two files handled in
        // order.
        final String[] paths = path.split(",");
        if (CollectionUtils.isEmpty(paths)) {
            return false;
        }
        final Activity activity = screen.provideActivity();
        if (null == activity) {
            return false;
        }

        final BookAccessor book = screen.getBook();
        final BookType factory = BookFactory
            .getFactory(book.getBook().getFormatVersion());
        // The PHOTO renderer produces the markup appended for each photo; without it the method
        // fails before opening a transaction.
        final Renderer renderer = factory.getPrinter().findRenderer(ObjectType.PHOTO);
        if (null == renderer) {
            return false;
        }

        final BookContext context = book.getBookConfig();
        final PhotoTableManager photoManager = context
            .getTable(PhotoTableManager.class);
        final ObjectRelationTableManager relationManager = context
            .getTable(ObjectRelationTableManager.class);

        context.startTransaction();
        try {
            for (final String file : paths) {
                // An unknown file is imported and gets a thumbnail and icon; a known photo already
                // related to this document is skipped, so its markup is not appended twice.
                PhotoBookItem photo = photoManager.findByKey(file);
                if (null == photo) {
                    photo = PhotoImporter.importFile(book, new File(file));
                    if (null == photo) {
                        return false;
                    }
                    ThumbnailUtil.prepareThumbnail(context.getMeta(), photo);
                    ThumbnailUtil.prepareFileIcon(context.getMeta(), photo);
                } else if (relationManager.existsRelation(document.getObject(), photo.getObject())) {
                    continue;
                }
                // Per photo the order is relation, appended markup, then the in-memory list; the
                // first failure returns false and the transaction is left unmarked.
                if (!relationManager.addRelation(document.getPlug(), photo.getPlug(), null)) {
                    LogUtil.error(
                        screen.getName(), "add photo file failed: save relation failed", null);
                    return false;
                }
                // appendToDocument also rebuilds the HTML copy, so this happens once per photo.
                if (!appendToDocument(screen, object, document,
                    renderer.render(activity, photo, null).toString())) {
                    LogUtil
                        .error(screen.getName(),
                            "add photo file failed: append to document file failed",
                            null);
                    return false;
                }
                // The in-memory list changes only after the relation and the file append both
                // succeeded for this photo.
                document.addPhotos(photo);
            }
            context.markTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtil.error(screen.getName(), "add photo file failed", e);
            return false;
        } finally {
            context.endTransaction();
        }
    }

    public static boolean addImageFiles(
        @NonNull BookScreen screen, @NonNull MutableObjectHolder object,
        @NonNull DocumentBook document, @NonNull String path) {
        if (ObjectUtils.isEmpty(path)) {
            return false;
        }
        final String[] paths = path.split(",");
        if (CollectionUtils.isEmpty(paths)) {
            return false;
        }
        final Activity activity = screen.provideActivity();
        if (null == activity) {
            return false;
        }

        final BookAccessor book = screen.getBook();
        final BookType factory = BookFactory
            .getFactory(book.getBook().getFormatVersion());
        // Image files use the FILE renderer rather than the PHOTO one.
        final Renderer renderer = factory.getPrinter().findRenderer(ObjectType.FILE);
        if (null == renderer) {
            LogUtil.error(screen.getName(), "add image file failed: cannot find doc encoder", null);
            return false;
        }

        final BookContext context = book.getBookConfig();
        final FileTableManager fileManager = context
            .getTable(FileTableManager.class);
        final ObjectRelationTableManager relationManager = context
            .getTable(ObjectRelationTableManager.class);

        context.startTransaction();
        try {
            for (final String file : paths) {
                // A file already in the file table is skipped entirely: no relation, markup or
                // list entry is added for it.
                if (null != fileManager.findBySourceFile(file)) {
                    continue;
                }
                final BookFileType fileType = BookFileType.findBySuffix(file);
                // The type comes from the file suffix; an unknown suffix or a non-image type
                // aborts the whole batch.
                if (null == fileType || MediaType.IMAGE != fileType.getTopType()) {
                    LogUtil.error(screen.getName(),
                        "add image file failed: unsupported file type: " + file, null);
                    return false;
                }
                final FileBookItem item = new FileBookItem(
                    context.getSchema().getSequence(), context.getMeta().getSequence());
                item.setFileType(fileType, file);
                if (fileManager.insert(item) <= 0) {
                    LogUtil
                        .error(screen.getName(), "add image file failed: insert to db failed", null);
                    return false;
                }
                ThumbnailUtil.prepareThumbnail(context.getMeta(), item);
                ThumbnailUtil.prepareFileIcon(context.getMeta(), item);
                // insertRelation reports failure with a negative value, unlike addRelation's
                // boolean.
                if (relationManager.insertRelation(document.getObject(), item.getObject(), null) < 0) {
                    LogUtil.error(
                        screen.getName(), "add image file failed: save relation failed", null);
                    return false;
                }
                if (!appendToDocument(screen, object, document,
                    renderer.render(activity, item, null).toString())) {
                    LogUtil
                        .error(screen.getName(),
                            "add image file failed: append to document file failed", null);
                    return false;
                }
                document.addImages(item);
            }
            context.markTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtil.error(screen.getName(), "add image file failed", e);
            return false;
        } finally {
            context.endTransaction();
        }
    }

    public static boolean removePhotos(
        @NonNull BookAccessor book, @NonNull MutableObjectHolder object,
        @NonNull DocumentBook document, @Nullable PhotoBookItem... photos) {
        // A null or empty array succeeds without touching the database or file.
        if (CollectionUtils.isEmpty(photos)) {
            return true;
        }

        final BookContext context = book.getBookConfig();
        final ObjectRelationTableManager relationManager = context
            .getTable(ObjectRelationTableManager.class);
        context.startTransaction();
        try {
            for (final PhotoBookItem photo : photos) {
                // Relations are deleted before updateDocumentText, because that method only strips
                // URLs of items no longer related to the document.
                if (!relationManager.deleteRelation(document.getPlug(), photo.getPlug(), null)) {
                    return false;
                }
            }
            if (!updateDocumentText(context, document, Arrays.asList(photos))) {
                return false;
            }
            context.markTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            context.endTransaction();
        }

        // The in-memory list and HTML copy change only after the commit; any failure above returns
        // before this point.
        document.getPhotos().removeAll(Arrays.asList(photos));
        refreshDocument(book, object, document);
        return true;
    }

    public static boolean removeFromDocument(
        @NonNull BookAccessor book, @NonNull MutableObjectHolder object,
        @NonNull DocumentBook document, @NonNull FileBookItem image) {
        final BookContext context = book.getBookConfig();
        final ObjectRelationTableManager relationManager = context
            .getTable(ObjectRelationTableManager.class);

        // No transaction is used here; once the relation is deleted the method returns true, and
        // the results of the text and HTML steps do not change that.
        if (!relationManager.deleteRelation(document.getPlug(), image.getPlug(), null)) {
            return false;
        }
        document.getImages().remove(image);
        updateDocumentText(context, document, Collections.singletonList(image));
        refreshDocument(book, object, document);
        return true;
    }

    public static boolean appendToDocument(
        @NonNull BookScreen screen, @NonNull MutableObjectHolder object,
        @NonNull DocumentBook document, @NonNull CharSequence text) {
        final Activity activity = screen.provideActivity();
        if (null == activity) {
            return false;
        }

        final BookAccessor bookAccessor = screen.getBook();
        final BookContext config = bookAccessor.getBookConfig();

        // A document with a non-default sequence writes to the page file path from BookFileUtil;
        // otherwise its recorded source file is used.
        String path = TypedItem.DEFAULT_ID != document.getObject().getSequence() ?
            BookFileUtil.getPageFilePath((Book) config.getMeta(), document) :
            document.getSourceFile();
        if (ObjectUtils.isEmpty(path)) {
            // With no file yet, a backup export creates one and its path is stored on the item and
            // in the table; failing to store it returns false.
            final DocumentBackup backup = new DocumentBackup();
            path = backup.exportBackup(activity, config.getMeta(), object, document);
            document.setSourceFile(path);
            if (!updateSourceFile(bookAccessor, document, path)) {
                LogUtil.error(screen.getName(), "create document from db failed", null);
                return false;
            }
        }
        // A null read means the file could not be loaded; the new text is appended after a newline
        // to the existing content.
        String html = FileUtils.TextFile.readText(path);
        if (null == html) {
            LogUtil.error(screen.getName(), "load document from file failed: " + path, null);
            return false;
        }

        IOException error = FileUtils.TextFile
            .writeText(path, html + "\n" + text, WriteMode.BACKUP);
        final boolean ok = null == error;

        // The HTML copy is rebuilt before the result is reported, whether or not the write
        // succeeded.
        refreshDocument(bookAccessor, object, document);

        if (!ok) {
            LogUtil.error(screen.getName(), "save document file failed: " + path, error);
        }
        return ok;
    }

    private static boolean refreshDocument(@NonNull BookAccessor book,
        @NonNull MutableObjectHolder object, @NonNull DocumentBook document) {
        // Deletes the cached HTML and decodes the object again; a BookObjectException yields
        // false, which callers here do not read.
        final String path = buildHtmlPath(book.getBook(), document);
        FileUtils.deleteSafely(new File(path));
        try {
            final DocumentDecoder decoder = new DocumentDecoder(book);
            decoder.decodeToHtmlFile(YomApp.getApp(), object);
            return true;
        } catch (BookObjectException e) {
            return false;
        }
    }

    public static boolean createDocument(@NonNull final FragmentController fragment,
        @NonNull BookAccessor book,
        @NonNull MutableObjectHolder object, @NonNull DocumentBook document) {
        final EncryptedBook owner = book.getBook();
        // Images and photos load only when not already initialized, so a second call does not
        // query again.
        if (!document.isImageInitialized()) {
            loadStyles(book, document);
        }
        if (!document.isPhotoInitialized()) {
            loadPhotos(book, document);
        }
        // For owner ids of 3 or more the book is treated as a v3 context; when its info's appInfo
        // matches the object's entity, photos taken on the day read from the object are added,
        // provided that time is above zero.
        if (book.getStore().getOwner().getId() >= 3) {
            BookInfo bookInfo = ((com.melvario.yomemory.v3.book.page.BookContext) book).getPageStoreV3().getInfo();
            if (null != bookInfo && null != bookInfo.parent && bookInfo.appInfo == object.getObject()
                                                                                           .getEntity()) {
                long ts = bookInfo.parent.value.readTime((DynamicObject) object);
                if (ts > 0) {
                    document.addPhotos(new TagDetailLoader()
                        .findPhotosOnDay(book, ts));
                }
            }
        }
        final String path;
        try {
            if (false) {
                throw (IOException) null;
            }
            // The export writes the document to a new file and returns its path; an IOException
            // shows a failure toast and returns false.
            path = new DocumentBackup()
                .exportBackup(fragment.getContext(), owner, object, document);
        } catch (IOException e) {
            UiUtil.showToast(R.string.doc_edit_CreateFile_failed);
            return false;
        }
        // Success records the path and clears the HTML copy, then shows a snackbar whose action
        // opens the folder holding the file.
        if (createDocumentFile(book, document, path)) {
            final File backupFile = new File(path + ".bak");
            // When a file named like the new path plus ".bak" exists, the message names that file
            // instead of the path.
            if (backupFile.exists()) {
                UiUtil
                    .showSnackBar(fragment,
                        Message2
                            .ofResIdWithArgs(R.string.doc_edit_CreateFile_backup,
                                backupFile.getName()),
                        Message2.ofResId(R.string.menu_view), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The folder is handed out as a content URI with read permission
                                // granted to the viewing app.
                                final Uri uri = FileProvider.getUriForFile(v.getContext(),
                                    FILE_PROVIDER, backupFile.getParentFile());
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setData(uri);
                                fragment.startActivity(intent);
                            }
                        });
            } else {
                UiUtil
                    .showSnackBar(fragment,
                        Message2.ofResIdWithArgs(R.string.doc_edit_CreateFile_success, path),
                        Message2.ofResId(R.string.menu_view), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Uri uri = FileProvider.getUriForFile(v.getContext(),
                                    FILE_PROVIDER, new File(path).getParentFile());
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setData(uri);
                                fragment.startActivity(intent);
                            }
                        });
            }
            return true;
        } else {
            UiUtil.showToast(R.string.doc_edit_CreateFile_failed);
            return false;
        }
    }

    public static boolean createDocumentFile(
        @NonNull BookAccessor book, @NonNull DocumentBook document,
        @NonNull String sourceFile) {
        // The HTML copy is deleted only when the path was stored.
        final boolean ok = updateSourceFile(book, document, sourceFile);
        if (ok) {
            final String path = buildHtmlPath(book.getBook(), document);
            FileUtils.deleteSafely(new File(path));
        }
        return ok;
    }

    public static void loadPhotos(
        @NonNull BookAccessor book, @NonNull DocumentBook document) {
        loadPhotos(book, document, null);
    }

    public static void loadPhotos(
        @NonNull BookAccessor book, @NonNull DocumentBook document,
        @Nullable Map<PhotoBookItem, TaggedData<PhotoBookItem>> routes) {
        BookContext config = book.getBookConfig();
        // Photos come from a join of the relation table and the photo table, mapped by PhotoMapper
        // with the book's metadata; the raw Collection cast lets the list be set as is.
        document.setPhotos((Collection) config.getTable(ObjectRelationTableManager.class).selectJoinedObjects(
            document.getObject().getEntity(), document.getObject().getId(),
            ObjectType.PHOTO, PhotoTable.INSTANCE,
            new PhotoTableManager.PhotoMapper(config.getMeta())));
        // When a routes map is given, each loaded photo is mapped to its tagged data.
        if (null != routes) {
            for (PhotoBookItem photo : document.getPhotos()) {
                TaggedData<PhotoBookItem> absolute = BookHelper.collectEntries(config, photo);
                routes.put(photo, absolute);
            }
        }
    }

    public static void loadStyles(
        @NonNull BookAccessor book, @NonNull DocumentBook document) {
        // Fills the document's image list with what BookHelper.queryFiles returns; createDocument
        // calls this when images are not initialized.
        document.setImages(BookHelper.queryFiles(book.getBookConfig(), document));
    }

    @Nullable
    public static DocumentBook createYmdFor(@NonNull BookContext context,
        @NonNull MutableObjectHolder object) {
        // A null path from buildDocumentPath makes this return null without creating a row.
        final String path = buildDocumentPath(context.getMeta(), object);
        if (null == path) {
            return null;
        }
        return createYmdFile(context, object, path);
    }

    @Nullable
    public static DocumentBook createYmdFile(@NonNull BookContext context,
        @Nullable MutableObjectHolder object, @NonNull String path) {
        // The new item takes the book's sequence; a save result of -1 is logged and returns null.
        // The object may be null here.
        final DocumentBook item = new DocumentBook(context.getMeta()
                                                          .getSequence());
        item.setSourceFile(path);
        final YmdTableManager tableManager = context
            .getTable(YmdTableManager.class);
        if (-1L == tableManager.save(object, item)) {
            LogUtil.error("YmdUtil", "add ymd file failed", null);
            return null;
        }
        return item;
    }

    public static boolean unlinkAll(
        @NonNull BookContext context, @NonNull DocumentBook document,
        @NonNull Collection<BookItemDescriptor> desc) {
        final ObjectRelationTableManager relationTableManager = context
            .getTable(ObjectRelationTableManager.class);
        context.startTransaction();
        try {
            // Adds a relation from the document to each descriptor; the first failure returns
            // false and the transaction is left unmarked.
            for (final BookItemDescriptor descriptor : desc) {
                if (!relationTableManager
                    .addRelation(document.getPlug(), descriptor, null)) {
                    return false;
                }
            }
            context.markTransactionSuccessful();
            return true;
        } finally {
            context.endTransaction();
        }
    }

    public static boolean updateDocumentText(
        @NonNull BookContext context, @NonNull DocumentBook ymdItem,
        @NonNull Collection<? extends BookItemDescriptor> desc) {
        final String path = ymdItem.getSourceFile();
        // No source file means nothing to edit, so this counts as success; an empty or unreadable
        // file returns false.
        if (ObjectUtils.isEmpty(path)) {
            return true;
        }
        String text = FileUtils.TextFile.readText(path);
        if (ObjectUtils.isEmpty(text)) {
            return false;
        }
        final ObjectRelationTableManager relationTableManager = context
            .getTable(ObjectRelationTableManager.class);
        boolean ok = true;
        context.startTransaction();
        try {
            for (final BookItemDescriptor descriptor : desc) {
                // BOOK descriptors and those still related to the document are skipped; each other
                // descriptor has its object URL removed from the text.
                if (ObjectUtils.equalsLoosely(ObjectType.BOOK.getCode(), descriptor.getType())) {
                    continue;
                }
                if (relationTableManager.existsRelation(ymdItem.getPlug(), descriptor)) {
                    continue;
                }
                final String item = UrlUtil.buildObjectUrl(descriptor);
                text = text.replace(item, "");
                // Descriptors with a sequence also lose both gid URL forms, one built with the
                // default book id and one with the descriptor's own book id.
                if (TypedItem.DEFAULT_ID != descriptor.getSequence()) {
                    final String gidItem = UrlUtil
                        .buildGidUrl(EncryptedBook.DEFAULT_ID, descriptor.getType(),
                            descriptor.getSequence());
                    text = text.replace(gidItem, "");
                    final String gidItem2 = UrlUtil
                        .buildGidUrl(descriptor.getBookId(), descriptor.getType(),
                            descriptor.getSequence());
                    text = text.replace(gidItem2, "");
                }
            }
            // The text is written back even when nothing was replaced; the transaction is marked
            // only if the write succeeds.
            ok = null == FileUtils.TextFile.writeText(path, text, WriteMode.BACKUP);
            if (ok) {
                context.markTransactionSuccessful();
            }
        } finally {
            context.endTransaction();
        }
        return ok;
    }
}
