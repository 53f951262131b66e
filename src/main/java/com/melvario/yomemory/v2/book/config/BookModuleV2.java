/*
 * Describes book format 2 and hands out its collaborators, with each base BookType getter
 * delegating to a V2-typed getter. The context and database factories are process-wide singletons
 * obtained lazily, while the constructor, marker set factory and provider registry are built anew
 * on every call. createException decides whether a book of another format can be moved to format
 * 2.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.IntentRouter;
import com.melvario.yomemory.common.app.PageRegistry;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContextFactory;
import com.melvario.yomemory.common.book.context.BookDbCache;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookInstaller;
import com.melvario.yomemory.common.book.context.BookSaver;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.document2.RendererProvider;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.v2.book.envprovider.ProviderRegistry;
import com.melvario.yomemory.v2.factory.ObjectIntentFactory;
import com.melvario.yomemory.v2.factory.YomRealizerFactory;

import java.io.IOException;

public class BookModuleV2 extends BookType {

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static final BookModuleV2 instance = new BookModuleV2();

    private BookModuleV2() {
        super(2);
    }

    public static BookModuleV2 getInstance() {
        return instance;
    }

    @NonNull
    @Override
    public BookContextFactory getStorage() {
        return getContextFactory();
    }

    @NonNull
    @Override
    public BookDbCache getProvider() {
        return getDatabaseFactory();
    }

    @NonNull
    @Override
    public PageRegistry getLayout() {
        return getRealizerFactory();
    }

    @NonNull
    @Override
    public IntentRouter getSettings() {
        return getIntentFactory();
    }

    @NonNull
    public BookContextFactoryV2 getContextFactory() {
        // Each call goes through the synchronized obtain, which returns the same factory after the
        // first call.
        return BookContextFactoryV2.obtain(this);
    }

    @NonNull
    public DatabaseFactoryV2 getDatabaseFactory() {
        return DatabaseFactoryV2.obtain(this);
    }

    @NonNull
    public YomRealizerFactory getRealizerFactory() {
        return YomRealizerFactory.getInstance(this);
    }

    @NonNull
    public ObjectIntentFactory getIntentFactory() {
        return ObjectIntentFactory.getInstance(this);
    }

    @NonNull
    public BookConstructorV2 getBookConstructor() {
        // Not cached: each call returns a new constructor.
        return new BookConstructorV2(this);
    }

    @Override
    @NonNull
    public BookSaver getTaskFactory() {
        return getBookConstructor();
    }

    @NonNull
    public BookMarkerSetFactory getMarkerSetFactory() {
        return new BookMarkerSetFactory();
    }

    @NonNull
    @Override
    public BookInstaller getFormatDescriptor() {
        return getMarkerSetFactory();
    }

    @NonNull
    public ProviderRegistry getProviderRegistry() {
        // A new registry on every call, and getPrinter gets one the same way.
        return new ProviderRegistry();
    }

    @NonNull
    @Override
    public RendererProvider getPrinter() {
        return getProviderRegistry();
    }

    // Returns null when the book could be switched to format 2, otherwise the error
    @Override
    public Exception createException(@NonNull EncryptedBook book, String msg) {
        // Newer formats are not moved back: version 3, for example, yields an
        // UnsupportedBookFormatException, which is returned rather than thrown. Versions 2 and
        // below fall through.
        if (book.getFormatVersion() > 2) {
            return new UnsupportedBookFormatException(book);
        }
        // A version 1 book whose directory resolves without error ends with format 2 and a null
        // result.
        book.setFormatVersion(2);
        try {
            // Runs after the version is set, so the directory is resolved for format 2. If this
            // throws, the book keeps format 2 and the IOException is returned rather than thrown.
            // getBookDir throws IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            BookFactory.Store.getBookDir(book, true);
        } catch (IOException e) {
            return e;
        }
        return null;
    }
}
