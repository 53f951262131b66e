/*
 * Gives access to one opened book's resources and checks each resource before it is used. The
 * constructor loads a map from object URL to expected digest, after checking the book's digest
 * file against a signature with a public key. verifyObject hashes a resource file, and in the same
 * pass can decrypt it into a buffer. It compares the hash with that map and records the outcome
 * per URL in verifiedCache. decryptObject refuses any URL not recorded there as verified, so a
 * verifyObject call must come first. Subclasses supply the book config, rating config, book file,
 * page store, layout and attribute adapter that the other methods use.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.app.YomApp;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.BookContextFactory;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.book.context.RendererConfigLoader;
import com.melvario.yomemory.common.book.exception.BookErrorException;
import com.melvario.yomemory.common.book.exception.BookOpenException;
import com.melvario.yomemory.common.book.info.InfoResolver;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrBoxBuilder;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.database.ObjectLabel;
import com.melvario.yomemory.common.database.ObjectSelection;
import com.melvario.yomemory.common.marker.RendererFactory;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.ndk.Cutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import org.melvario.cache.BufferSink;
import org.melvario.cache.ByteSink;
import org.melvario.cache.FileUtils;
import org.melvario.cache.GrowableBuffer;
import org.melvario.cache2.BitmapCache;
import org.melvario.model.ClassManager;
import org.melvario.mvc.Named;
import org.melvario.g.signature.CipherProcessor;
import org.melvario.g.signature.CryptoAlgorithm;
import org.melvario.g.signature.Digest;
import org.melvario.g.signature.DigestProcessor;
import org.melvario.g.signature.DigestVerifier;
import org.melvario.util.CollectionUtils;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public abstract class BookAccessor implements Named {
    private final EncryptedBook book;
    private final BookContextFactory store;
    private final boolean encrypted;
    /**
     * Field initializers run before the constructor body, so this factory receives an accessor
     * whose book and digests are still unset.
     */
    private final RendererFactory rendererFactory = new RendererFactory(this);
    @Nullable
    private final Map<String, Digest> digests;
    @NonNull
    private final Map<String, Boolean> verifiedCache = new HashMap<>();
    /**
     * Set by markDirty and never cleared in this class.
     */
    private boolean dirty = false;
    private final Author authorInfo;

    protected BookAccessor(@NonNull BookContextFactory store, @NonNull EncryptedBook book, boolean encrypted) {
        // Runs before book, store and authorInfo are assigned, so loadDigests works only from its
        // argument.
        this.digests = loadDigests(book);
        this.book = book;
        this.store = store;
        this.encrypted = encrypted;
        // Author current when the book was opened, compared later by onAuthorInfoChanged.
        this.authorInfo = AuthorSession.getInstance().getAuthor();
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public BookContextFactory getStore() {
        return store;
    }

    /**
     * An author equal to the one captured at construction is ignored; any other author marks the
     * book dirty.
     */
    public void onAuthorInfoChanged(@NonNull Author author) {
        if (this.authorInfo.equals(author))
            return;

        this.markDirty();
    }

    @NonNull
    public abstract BookContext getBookConfig();

    @NonNull
    public abstract RendererConfigLoader getRatingConfig();

    @NonNull
    public final EncryptedBook getBook() {
        return book;
    }

    @NonNull
    public ClassManager getRootNode() {
        return getBookConfig().getClassManager();
    }

    public abstract RatingManager<?, ?, ?, ?> getBookFile();

    public RendererFactory getCache() {
        return rendererFactory;
    }

    @NonNull
    public abstract PageType<?, ?> getPageStore();

    public abstract InfoResolver getLayout();

    @Nullable
    public BookSettings getMetadata() {
        return null;
    }

    @NonNull
    public abstract AttrBoxBuilder<?> getAttributeAdapter();

    /**
     * Releases the book config first, then reloads the renderer config and then the book file
     * config. An IOException from the last step becomes a BookOpenException carrying the book's
     * sequence.
     */
    public void loadConfig() {
        getBookConfig().release();
        this.getRatingConfig().loadRendererConfig();
        try {
            this.getBookFile().loadConfig();
        } catch (IOException e) {
            throw new BookOpenException(this.getBook().getSequence(), "load rating config failed", e);
        }
    }

    /**
     * Besides setting the flag, this forces the book config to refresh.
     */
    public void markDirty() {
        dirty = true;
        getBookConfig().refresh(true);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Both caches are named after the book sequence, under the NORMAL and PAGE policies
     * respectively. For example, sequence 42 gives book_42.
     */
    @NonNull
    public BitmapCache getNormalCacheKey() {
        return BitmapCache.getCache(BitmapCache.CachePolicy.NORMAL, "book_" + book.getSequence());
    }

    @NonNull
    public BitmapCache getPageCacheKey() {
        return BitmapCache.getCache(BitmapCache.CachePolicy.PAGE, "book_" + book.getSequence());
    }

    /**
     * Books with sequence at or below 1, and books in the session's excluded ids, get an empty map
     * and skip every check. Otherwise the book is looked up again by format version and sequence.
     * Its Base64 signature file is checked against the digest JSON file with the native public
     * key, and only a passing file is parsed. Any failure inside the try is logged and rethrown as
     * a BookErrorException carrying only the sequence, which replaces the messages thrown inside.
     */
    @NonNull
    protected Map<String, Digest> loadDigests(@NonNull EncryptedBook book) {
        if (book.getSequence() <= 1)
            return new HashMap<>();

        EncryptedBook realBook;
        try {
            realBook = BookFactory.Store.findBook(book.getFormatVersion(), book.getSequence());
        } catch (Exception e) {
            throw new BookErrorException(book.getSequence(), "load book file failed");
        }

        // The exclusion check uses the sequence of the book found in storage, not of the argument.
        if (CollectionUtils.contains(AuthorSession.getInstance().getSelection().getExcludedIds(), realBook.getSequence()))
            return new HashMap<>();

        String pubFile = BookFileUtil.getSignPath(realBook);
        String jsonFile = BookFileUtil.getDigestPath(realBook);
        try {
            String publicKey = Cutil.getInstance().getPublicKey();
            if (ObjectUtils.isEmpty(publicKey))
                throw new BookErrorException(realBook.getSequence(), "cannot find public key");
            String signB64 = FileUtils.TextFile.readText(pubFile);
            if (ObjectUtils.isEmpty(signB64))
                throw new BookErrorException(realBook.getSequence(), "load sign file failed: " + pubFile);
            boolean passed = DigestVerifier.verify(
                    jsonFile, BookFileUtil.SIGN_ALGORITHM, publicKey,
                    ObjectUtils.base64Decode(signB64)
            );
            if (!passed)
                throw new BookErrorException(realBook.getSequence(), "verify book digest file failed");

            // The anonymous TypeToken subclass keeps the generic Map<String, Digest> type, so Gson
            // builds Digest values rather than plain maps.
            return (Map<String, Digest>) FileUtils.JsonFile.readJson(jsonFile, new com.google.gson.reflect.TypeToken<Map<String, Digest>>() {
            }.getType());
        } catch (Exception e) {
            LogUtil.error(getName(), "verify book failed", e);
            throw new BookErrorException(realBook.getSequence());
        }
    }

    /**
     * Returns whether the object may be used, and when out is given, fills it with the object's
     * bytes. Local or excluded books read raw bytes from app assets and pass. Selected books pass
     * and are decrypted. All other books are hashed against digests, and the result is cached per
     * object URL.
     */
    public final boolean verifyObject(@NonNull BookItemDescriptor itemD, @Nullable GrowableBuffer out) {
        ObjectSelection selection = AuthorSession.getInstance().getSelection();
        String filePath = BookFileUtil.getResourcePath(this.getBookConfig(), itemD);
        String objectUrl = UrlUtil.buildObjectUrl(itemD);
        // On this path the resource path is read as an asset, not a file, and nothing is hashed or
        // decrypted.
        if (CollectionUtils.contains(selection.getExcludedIds(), this.book.getSequence()) || this.book.getSequence() <= 1) {
            if (out != null && !ObjectUtils.isEmpty(filePath)) {
                byte[] buffer = FileUtils.readAssetBytes(YomApp.getInstance(), filePath);
                if (buffer != null)
                    out.setBuffer(buffer);
            }
            verifiedCache.put(objectUrl, true);
            return true;
        }
        if (CollectionUtils.contains(selection.getSelectedIds(), this.book.getSequence())) {
            // for selected book
            verifiedCache.put(objectUrl, true);
            if (!ObjectUtils.isEmpty(filePath)) {
                if (out != null)
                    decryptObject(itemD, out);
            }
            verifiedCache.put(objectUrl, true);
            return true;
        }
        // With no digest map nothing can be compared, so the object is rejected without caching
        // anything.
        if (digests == null)
            return false;

        try {
            // check cache
            if (verifiedCache.containsKey(objectUrl)) {
                // A cached result is reused without hashing again. A cached success still decrypts
                // into out; a cached failure returns false at once.
                boolean status = verifiedCache.get(objectUrl);
                if (status && out != null && !ObjectUtils.isEmpty(filePath))
                    decryptObject(itemD, out);
                return status;
            }

            Digest info = digests.get(objectUrl);
            // An object with no recorded digest, or with an empty resource path, is cached as
            // failed.
            if (info == null) {
                verifiedCache.put(objectUrl, false);
                return false;
            }
            if (ObjectUtils.isEmpty(filePath)) {
                verifiedCache.put(objectUrl, false);
                return false;
            }

            // One read of the file feeds the digester and, when out is given, the decrypting sink,
            // so both see the same bytes from disk.
            DigestProcessor digester =
                    DigestProcessor.create(BookFileUtil.SIGN_ALGORITHM.getDigestAlgorithms());
            List<ByteSink<?>> outSteam = new ArrayList<>();
            // One-element array used as an output argument. createDecryptor overwrites it with the
            // cipher block size. It stays 1024 when out is null or the item is not encrypted.
            Integer[] outBufferSize = new Integer[]{1024};
            if (out != null) {
                ByteSink decryptStream = createDecryptor(itemD, out, outBufferSize);
                // Null means the encrypted item has no label or names no known algorithm; this is
                // cached as failed.
                if (decryptStream == null) {
                    verifiedCache.put(objectUrl, false);
                    return false;
                }
                outSteam.add(decryptStream);
            }

            boolean succeed = FileUtils.StreamCopier.copyStream(
                    new FileInputStream(new File(filePath)), outBufferSize[0], digester, outSteam);

            if (!succeed) {
                verifiedCache.put(objectUrl, false);
                return false;
            }

            if (digester.getResult() == null) {
                verifiedCache.put(objectUrl, false);
                return false;
            }

            // Compares the stored Digest with one built from the processed byte count and hash. On
            // a mismatch out is reset, so bytes from a rejected file are not handed back.
            boolean objectOk = info.equals(
                    Digest.create(digester.getProcessedLength(), digester.getResult()));
            if (!objectOk && out != null)
                out.reset();
            verifiedCache.put(objectUrl, objectOk);
            return objectOk;
        } catch (Exception e) {
            // Exceptions are logged and return false without caching, so the next call tries the
            // object again.
            LogUtil.error(getName(), "verify object failed: " + itemD, e);
            return false;
        }
    }

    /**
     * Decrypts or copies the resource file into out without hashing it. The URL must already be
     * cached as true, and the resource path must be non-empty.
     */
    public boolean decryptObject(@NonNull BookItemDescriptor itemD,
                                 @NonNull GrowableBuffer out) {
        String filePath = BookFileUtil.getResourcePath(this.getBookConfig(), itemD);
        String objectUrl = UrlUtil.buildObjectUrl(itemD);
        if (!verifiedCache.containsKey(objectUrl) || !verifiedCache.get(objectUrl))
            return false;

        if (ObjectUtils.isEmpty(filePath))
            return false;

        try {
            // The array has one slot, so createDecryptor fills in the block size, or 1024 for
            // unencrypted items, before the copy reads it.
            Integer[] outBufferSize = new Integer[1];
            ByteSink decryptStream = createDecryptor(itemD, out, outBufferSize);
            if (decryptStream == null) {
                verifiedCache.put(objectUrl, false);
                return false;
            }
            boolean decrypted = FileUtils.StreamCopier.copyStream(
                    new FileInputStream(new File(filePath)), outBufferSize[0], decryptStream, new ByteSink[0]);
            return decrypted;
        } catch (Exception e) {
            LogUtil.error(getName(), "decrypt file failed: " + filePath + ", cause=\n" + e.getMessage(), null);
            return false;
        }
    }

    /**
     * Items that the book does not list as encrypted are copied through a BufferSink with a
     * 1024-byte buffer. Encrypted items need a label from the session selection whose label text
     * names a CryptoAlgorithm constant. The label's description is then passed to a symmetric or
     * asymmetric CipherProcessor, chosen by the algorithm. Returns null when there is no label or
     * no matching constant.
     */
    @Nullable
    private ByteSink createDecryptor(@NonNull BookItemDescriptor itemD,
                                     @NonNull GrowableBuffer out,
                                     @Nullable Integer[] outBufferSize
    ) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        ObjectSelection selection = AuthorSession.getInstance().getSelection();

        ByteSink decryptStream;
        int bufferSize;

        if (!book.isEncrypted(itemD)) {
            bufferSize = 1024;
            decryptStream = new BufferSink(out);
        } else {
            // encrypt resource
            ObjectLabel label = selection.findLabel(itemD);
            if (label == null)
                return null;

            CryptoAlgorithm algorithm;
            try {
                // valueOf throws IllegalArgumentException for a name that matches no constant, and
                // this is turned into a null result.
                algorithm = CryptoAlgorithm.valueOf(label.getLabel());
            } catch (IllegalArgumentException illegal) {
                return null;
            }
            if (algorithm.isSymmetric()) {
                decryptStream = CipherProcessor.newSymmetric(
                        algorithm, label.getDescription(), false, out);
            } else {
                decryptStream = CipherProcessor.newAsymmetric(
                        algorithm, label.getDescription(), false, out);
            }
            // The cipher's block size replaces the default read buffer size.
            bufferSize = ((CipherProcessor) decryptStream).getBlockSize();
        }

        // A null or empty array means the caller does not want the size.
        if (!CollectionUtils.isEmpty(outBufferSize))
            outBufferSize[0] = bufferSize;
        return decryptStream;
    }
}
