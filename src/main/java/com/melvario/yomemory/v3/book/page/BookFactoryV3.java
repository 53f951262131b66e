/*
 * Entry point for version 3 books. It hands out the shared storage, database cache and page
 * registry singletons, plus the object intent factory. It makes new task, installer and renderer
 * registry objects on each call. createException decides what a book with another format version
 * gets. A newer format is reported as unsupported. A version 2 book is upgraded in place, and null
 * comes back when that upgrade succeeds.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.IntentRouter;
import com.melvario.yomemory.common.app.PageRegistry;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookDbCache;
import com.melvario.yomemory.common.book.context.BookInstaller;
import com.melvario.yomemory.common.book.context.BookSaver;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.document2.RendererProvider;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.v3.book.env.provider.EnvProviderRegistry;
import com.melvario.yomemory.v3.factory.ObjectIntentFactory;
import com.melvario.yomemory.v3.factory.RealizerFactory;

public class BookFactoryV3 extends BookType {

    /**
     * Built eagerly with format version 3. The getters below pass this object to the lazily
     * created per-version singletons.
     */
    private static final BookFactoryV3 instance = new BookFactoryV3();

    @Override
    @NonNull
    public IntentRouter getSettings() {
        return getObjectIntentFactory();
    }

    @Override
    @NonNull
    public BookInstaller getFormatDescriptor() {
        return createMarkerIconProvider();
    }

    @Override
    @NonNull
    public RendererProvider getPrinter() {
        return createEnvProviderRegistry();
    }

    private BookFactoryV3() {
        super(3);
    }

    /**
     * Lets subclasses reuse this wiring under another format version.
     */
    protected BookFactoryV3(final int formatVersion) {
        super(formatVersion);
    }

    public static BookFactoryV3 getInstance() {
        return instance;
    }

    @Override
    @NonNull
    public com.melvario.yomemory.common.book.context.BookContextFactory getStorage() {
        return BookContextFactory.getInstance(this);
    }

    @Override
    @NonNull
    public BookDbCache getProvider() {
        return DatabaseFactory.getInstance(this);
    }

    @Override
    @NonNull
    public PageRegistry getLayout() {
        return RealizerFactory.getInstance(this);
    }

    @NonNull
    public ObjectIntentFactory getObjectIntentFactory() {
        return ObjectIntentFactory.getInstance(this);
    }

    /**
     * Returns a new BookConstructor on every call.
     */
    @Override
    @NonNull
    public BookSaver getTaskFactory() {
        return new BookConstructor<>(this);
    }

    @NonNull
    public MarkerIconProvider createMarkerIconProvider() {
        return new MarkerIconProvider();
    }

    @NonNull
    public EnvProviderRegistry createEnvProviderRegistry() {
        return new EnvProviderRegistry();
    }

    @Override
    public Exception createException(@NonNull EncryptedBook book, String status) {
        // A version 4 book gets an UnsupportedBookFormatException. A version 2 book goes to
        // V2ToV3Upgrader, which returns null on success or the caught exception. Any other
        // version, 1 or 3 included, ends in UnsupportedBookFormatException at the bottom.
        if (book.getFormatVersion() > 3) {
            return new UnsupportedBookFormatException(book);
        }
        if (book.getFormatVersion() == 2) {
            try {
                new V2ToV3Upgrader(book).onStatusChanged(status);
                return null;
            } catch (Exception e) {
                return e;
            }
        }
        return new UnsupportedBookFormatException(book);
    }
}
