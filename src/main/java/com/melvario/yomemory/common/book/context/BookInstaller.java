/*
 * Installs and checks a book on disk, then rebuilds derived files from its data. exportBook
 * unpacks an archive into the book's directory. verifyBook checks a signature over a digest file,
 * then checks every listed file against its digest. updateFiles, renderAllItems, renderItemsOfType
 * and rebuildMissingCache walk the book's photos, files, objects and pages to regenerate
 * thumbnails, markers and HTML pages. Each reports progress through an optional listener, and
 * subclasses choose which data types renderAllItems covers.
 */
package com.melvario.yomemory.common.book.context;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.melvario.yomemory.R;
import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.Book;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookFileItem;
import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.document.BookDocumentUtil;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.document2.DocumentCodec.DocumentDecoder;
import com.melvario.yomemory.common.book.exception.BookErrorException;
import com.melvario.yomemory.common.book.exception.BookObjectException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.ui.tag.TagUtils;
import com.melvario.yomemory.common.marker.CachedRenderer;
import com.melvario.yomemory.common.marker.RendererType;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.ThumbnailUtil;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.ndk.Cutil;

import org.melvario.cache.FileUtils;
import org.melvario.cache.Saver;
import org.melvario.cache.ZipUtils;
import org.melvario.dynamic.YoObjectHelper;
import org.melvario.model.DoubleKeyMap;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.YoClass;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;
import org.melvario.util.Progress;
import org.melvario.g.signature.Digest;
import org.melvario.g.signature.DigestVerifier;
import org.melvario.g.signature.FileDigests;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own; every method works on the book it is passed.
 */
public abstract class BookInstaller {

    /**
     * The directory is created and then deleted again, so the unzip starts from an empty target.
     * If the delete fails, an IOException is thrown and nothing is unpacked. The same book
     * instance is returned.
     */
    public final Book exportBook(@NonNull String file, @NonNull final EncryptedBook book, @Nullable final Saver<EncryptedBook> saver) throws IOException {
        final File src = new File(file);
        final String dest = FileUtils.makeDirectories(BookFileUtil.getBookPath(book.getFormatVersion(), book.getSequence()));
        if (!FileUtils.deleteRecursive(new File(dest))) {
            throw new IOException("delete old book failed");
        }
        ZipUtils.unzipWithCallback(book, src, dest, saver);
        return book;
    }

    /**
     * Books with sequence 1 or less are skipped without any check. An unknown format throws
     * UnsupportedBookFormatException before the try block, so it is neither logged nor wrapped.
     */
    public final void verifyBook(@NonNull EncryptedBook book, @Nullable final ResultCallback callback) {
        if (book.getSequence() <= 1) {
            return;
        }
        final BookType bookType = BookFactory.getFactory(book.getFormatVersion());
        if (bookType == null) {
            throw new UnsupportedBookFormatException(book);
        }
        BookContext bookConfig = bookType.getProvider().getReadOnly(book);
        final String baseDir = BookFileUtil.getBookPath(book.getFormatVersion(), book.getSequence());
        final String sign = BookFileUtil.getSignPath(book);
        final String digest = BookFileUtil.getDigestPath(book);
        final Resources resources = YomApp.getApp().getResources();
        try {
            // Order of checks: a public key must exist, the signature file must not be empty, and
            // the signature must verify over the digest file. Only then is the digest file trusted
            // as the list of expected file digests.
            final String PK = Cutil.getInstance().getPublicKey();
            if (ObjectUtils.isEmpty(PK)) {
                throw new BookErrorException(book.getSequence(), resources.getString(R.string.book_install_verify_error_no_key));
            }
            final String signValue = FileUtils.TextFile.readText(sign);
            if (ObjectUtils.isEmpty(signValue)) {
                throw new BookErrorException(book.getSequence(), resources.getString(R.string.book_install_verify_error_no_sign));
            }
            if (!DigestVerifier.verify(digest, BookFileUtil.SIGN_ALGORITHM, PK, ObjectUtils.base64Decode(signValue))) {
                throw new BookErrorException(book.getSequence(), resources.getString(R.string.book_install_verify_error_book));
            }
            //noinspection unchecked
            final Map<String, Digest> digests = (Map<String, Digest>) FileUtils.JsonFile.readJson(digest, new TypeToken<Map<String, Digest>>() {
            }.getType());
            // The counter advances only while a callback is set, and each entry is reported before
            // its file is checked.
            final int max = digests.size();
            int cur = 0;
            for (final Map.Entry<String, Digest> entry : digests.entrySet()) {
                final String key = entry.getKey();
                if (callback != null) {
                    final Progress<String> progress = new Progress<>(key, max, cur, key);
                    callback.report(book, progress);
                    cur++;
                }
                String global = null;
                if (entry.getKey().startsWith("${BOOK_DIR}")) {
                    global = baseDir + key.substring("${BOOK_DIR}".length());
                } else if (key.startsWith("yomemory://")) {
                    final BookItemDescriptor descriptor = BookItemDescriptor.BookItemDescriptorFactory.parseDescriptorUrl(key);
                    if (descriptor != null) {
                        global =
                                BookFileUtil.getResourcePath(bookConfig, descriptor);
                        // A url that parses but names no object is reported as a missing object.
                        if (ObjectUtils.isEmpty(global)) {
                            throw new BookErrorException(book.getSequence(), resources.getString(R.string.book_install_verify_error_missing_object, key));
                        }
                    }
                }
                if (ObjectUtils.isEmpty(global)) {
                    throw new BookErrorException(book.getSequence(), resources.getString(R.string.book_install_verify_error_unknown_url, key));
                }
                final Digest currentDigest;
                try {
                    currentDigest = FileDigests.digestPath(global, BookFileUtil.SIGN_ALGORITHM.getDigestAlgorithms());
                } catch (final IOException e) {
                    // An unreadable file and a mismatched digest produce the same error, naming
                    // the key.
                    throw new BookErrorException(book.getSequence(), resources.getString(R.string.book_install_verify_error_file, entry.getKey()));
                }
                if (!currentDigest.equals(entry.getValue())) {
                    throw new BookErrorException(book.getSequence(), resources.getString(R.string.book_install_verify_error_file, entry.getKey()));
                }
            }
        } catch (final BookErrorException e) {
            LogUtil.error("BookInstaller", "verify book failed", e);
            throw e;
        } catch (final Exception e) {
            LogUtil.error("BookInstaller", "verify book failed", e);
            throw new BookErrorException(book.getSequence(), resources.getString(R.string.book_install_verify_error_book) + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Decides which data types renderAllItems considers; a type with no renderer among the
     * RendererType values is skipped there.
     */
    protected abstract Set<TypeDescriptor> collectDataSets(@NonNull final BookAccessor book);

    /**
     * Returns whether ThumbnailUtil prepared a thumbnail for the item; callers here ignore the
     * result.
     */
    private boolean checkReadable(@NonNull final Book book, @NonNull final BookFileItem fileItem) {
        return ThumbnailUtil.prepareThumbnail(book, fileItem);
    }

    /**
     * Returns whether ThumbnailUtil prepared a file icon for the item; callers here ignore the
     * result.
     */
    private boolean checkWritable(@NonNull final Book book, @NonNull final BookFileItem fileItem) {
        return ThumbnailUtil.prepareFileIcon(book, fileItem);
    }

    /**
     * One counter runs across both loops, so progress is measured against the photo count plus the
     * file count. For example, 3 photos and 2 files give max 5 and indices 0 to 4.
     */
    public final void updateFiles(@NonNull final BookAccessor book, @Nullable final FileCopyListener listener) {
        final EncryptedBook bookInfo = book.getBook();
        final List<? extends PhotoBookItem> photoBookItems = book.getBookConfig().getTable(PhotoTableManager.class).listAll();
        final List<? extends FileBookItem> fileBookItems = book.getBookConfig().getTable(FileTableManager.class).listAll();
        int max = photoBookItems.size();
        max += fileBookItems.size();
        int cur = 0;
        for (int i = 0, limit = photoBookItems.size(); i < limit; i++) {
            final PhotoBookItem photoBookItem = photoBookItems.get(i);
            final File currentFile = new File(BookFileUtil.getItemFilePath(bookInfo, photoBookItem));
            if (listener != null) {
                final Progress<String> progress = new Progress<>(currentFile.getAbsolutePath(), max, cur++, null);
                listener.reportThumbnail(bookInfo, progress);
            }
            // A photo whose file is missing is still reported but gets neither an icon nor a
            // thumbnail.
            if (currentFile.exists()) {
                checkWritable(bookInfo, photoBookItem);
                checkReadable(bookInfo, photoBookItem);
            }
        }
        for (int i = 0, limit = fileBookItems.size(); i < limit; i++) {
            final FileBookItem fileBookItem = fileBookItems.get(i);
            if (listener != null) {
                final Progress<String> progress = new Progress<>(UrlUtil.buildObjectUrl(bookInfo, fileBookItem.getObject()), max, cur++, null);
                listener.reportThumbnail(bookInfo, progress);
            }
            // Only existing JPEG and PNG files get a thumbnail; other file types are only
            // reported.
            if ((BookFileType.JPEG == fileBookItem.getFileType() || BookFileType.PNG == fileBookItem.getFileType()) && new File(BookFileUtil.getItemFilePath(bookInfo, fileBookItem)).exists()) {
                checkReadable(bookInfo, fileBookItem);
            }
        }
    }

    public interface FileCopyListener {
        void reportThumbnail(@NonNull EncryptedBook book, @NonNull final Progress<String> progress);
    }

    /**
     * Works in two passes. The first finds the renderers for each type and loads that type's
     * entities, which fixes the total before any progress is sent. The second builds markers.
     */
    public void renderAllItems(@NonNull final BookAccessor book, @Nullable final RebuildListener listener) {
        final EncryptedBook bookInfo = book.getBook();
        final YoObjectHelper objectHelper = book.getBookConfig().getCache();
        final Set<TypeDescriptor> types = collectDataSets(book);
        final Map<TypeDescriptor, List<MutableObjectHolder>> entityList = new HashMap<>(types.size());

        // Renderers are keyed by type code and renderer type, so the second pass does no renderer
        // lookups.
        final DoubleKeyMap<String, RendererType, CachedRenderer> map = new DoubleKeyMap<>();
        int max = 0;
        for (final TypeDescriptor type : types) {
            boolean dataResolved = false;
            for (final RendererType rendererType : RendererType.values()) {
                //noinspection unchecked
                final CachedRenderer<MutableObjectHolder> renderer = book.getCache().findRendererFor(rendererType, type);
                if (renderer == null) {
                    continue;
                }
                map.put(type.getCode(), rendererType, renderer);
                dataResolved = true;
            }
            // A type with no renderer of any kind is skipped before its entities are queried and
            // does not count toward max.
            if (!dataResolved) {
                continue;
            }
            final List<MutableObjectHolder> entities;
            // Photos come from the photo table; every other type is queried by its code through
            // the object helper.
            if (ObjectType.PHOTO.equals(type)) {
                //noinspection unchecked
                entities = (List) book.getBookConfig().getTable(PhotoTableManager.class).listAll();
            } else {
                //noinspection unchecked
                entities = (List) objectHelper.queryAll(type.getCode());
            }
            entityList.put(type, entities);
            max += entities.size();
        }
        int cur = 0;
        // Types are visited in HashMap order, not in the order collectDataSets returned them.
        for (final Map.Entry<TypeDescriptor, List<MutableObjectHolder>> entry : entityList.entrySet()) {
            //noinspection unchecked
            final TypeDescriptor type = entry.getKey();
            final List<MutableObjectHolder> entities = entry.getValue();
            for (int i = 0, limit = entities.size(); i < limit; i++) {
                final MutableObjectHolder entity = entities.get(i);
                if (listener != null) {
                    final Progress<String> progress = new Progress<>(UrlUtil.buildObjectUrl(bookInfo, entity), max, cur++, null);
                    listener.onProgress(bookInfo, progress);
                }
                // Each entity is rendered once for every renderer type found for its type in the
                // first pass.
                for (final RendererType rendererType : RendererType.values()) {
                    //noinspection unchecked
                    final CachedRenderer<MutableObjectHolder> renderer = map.get(type.getCode(), rendererType);
                    if (renderer == null) {
                        continue;
                    }
                    //noinspection unchecked
                    renderer.buildMarker(YomApp.getApp(), book, entity, null, null);
                }
            }
        }
    }

    /**
     * Rebuilds markers of one renderer type for one data type. It returns quietly when no renderer
     * exists or the type is neither the photo object type nor a YoClass.
     */
    public void renderItemsOfType(@NonNull final BookAccessor book, @NonNull final RendererType rendererType,
            @NonNull final TypeDescriptor type, @Nullable final RebuildListener listener) {
        //noinspection unchecked
        final CachedRenderer<MutableObjectHolder> renderer = book.getCache().findRendererFor(rendererType, type);
        if (renderer == null) {
            return;
        }
        final EncryptedBook bookInfo = book.getBook();
        final List<MutableObjectHolder> entities;
        // Matches the photo type by class and code rather than by equals. The photo list is copied
        // into a list of MutableObjectHolder.
        if (ObjectType.class.isInstance(type) && ObjectType.PHOTO.getCode().equals(type.getCode())) {
            //noinspection unchecked
            final List<? extends MutableObjectHolder> photos = book.getBookConfig().getTable(PhotoTableManager.class).listAll();
            //noinspection unchecked
            entities = CollectionUtils.copyAs(photos, MutableObjectHolder.class);
        } else if (YoClass.class.isInstance(type)) {
            entities = new ArrayList<>();
            // A fresh draft from the class goes first, so a class with no stored objects still
            // yields one marker.
            entities.add(((YoClass) type).createDraft());
            //noinspection unchecked
            entities.addAll(book.getBookConfig().getCache().queryAll(type.getCode()));
        } else {
            LogUtil.warn("BookInstaller", "unsupported type: " + type, null);
            return;
        }
        final int max = entities.size();
        int current = 0;
        final YomApp app = YomApp.getApp();
        for (final MutableObjectHolder entity : entities) {
            if (listener != null) {
                final Progress<String> progress = new Progress<>(UrlUtil.buildObjectUrl(bookInfo, entity), max, current++, TagUtils.getDisplayName(app, entity));
                listener.onProgress(bookInfo, progress);
            }
            renderer.buildMarker(app, book, entity, null, null);
        }

        if (listener != null) {
            // The final report shows completion. With no entities, it sends 100 of 100 instead of
            // 0 of 0.
            final Progress<String> progress = new Progress<>(YomApp.getApp().getString(R.string.renderer_edit_icon_rebuild_finish), max > 0 ? max : 100, max > 0 ? max : 100, null);
            listener.onProgress(bookInfo, progress);
        }
    }

    public interface RebuildListener {
        void onProgress(@NonNull EncryptedBook book, @NonNull final Progress<String> progress);
    }

    /**
     * Regenerates the HTML file of any page that has none; existing HTML files are left untouched.
     */
    public final void rebuildMissingCache(@NonNull final BookAccessor book, @Nullable final CacheCleanListener listener) {
        final List<? extends BookPage> entities = book.getBookConfig().getPageBook().listAll();
        if (entities.isEmpty()) {
            return;
        }
        final EncryptedBook bookInfo = book.getBook();
        final int max = entities.size();
        for (int i = 0, limit = entities.size(); i < limit; i++) {
            final BookPage bookPage = entities.get(i);
            if (listener != null) {
                final Progress<String> progress = new Progress<>(UrlUtil.buildObjectUrl(bookInfo, bookPage.getObject()), max, i, null);
                listener.reportHtml(bookInfo, progress);
            }
            final DocumentBook documentBook = book.getPageStore().findPageByPage(bookPage);
            // Pages without a document, or whose HTML file already exists, are counted in progress
            // and then skipped.
            if (documentBook == null) {
                continue;
            }
            //noinspection ConstantConditions
            if (new File(BookDocumentUtil.buildHtmlPath(bookInfo, documentBook)).exists()) {
                continue;
            }
            // Photos are loaded for the document before it is decoded to HTML.
            BookDocumentUtil.loadPhotos(book, documentBook);
            try {
                final DocumentDecoder documentDecoder = new DocumentDecoder(book);
                documentDecoder.decodeToHtmlFile(YomApp.getApp(), bookPage);
            } catch (BookObjectException ignored) {
            }
        }
    }

    public interface CacheCleanListener {
        void reportHtml(@NonNull EncryptedBook book, @NonNull final Progress<String> progress);
    }
}
