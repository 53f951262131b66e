/*
 * Eagerly created singleton for the version 4 book format, passing 4 to BookFactoryV3. The
 * overridden accessors hand out the version 4 singletons: context factory, intent factory,
 * database cache and page registry. getConstructor instead creates a new BookConstructor on each
 * call. createException upgrades older books and returns, rather than throws, any failure; null
 * means the upgrade succeeded.
 */
package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.app.IntentRouter;
import com.melvario.yomemory.common.app.PageRegistry;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookDbCache;
import com.melvario.yomemory.common.book.context.BookSaver;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.v3.book.page.BookFactoryV3;

import com.melvario.yomemory.v4.intent.ObjectIntentFactory;
import com.melvario.yomemory.v4.intent.RealizerFactory;

public class BookFactory extends BookFactoryV3 {
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final BookFactory instance = new BookFactory();

    @NonNull
    @Override
    public com.melvario.yomemory.common.book.context.BookContextFactory getStorage() {
        return getContextFactory();
    }

    @NonNull
    @Override
    public IntentRouter getSettings() {
        // getSettings and getObjectIntentFactory return the same ObjectIntentFactory singleton.
        return getIntentFactory();
    }

    @NonNull
    @Override
    public BookSaver getTaskFactory() {
        return getConstructor();
    }

    @NonNull
    @Override
    public com.melvario.yomemory.v3.factory.ObjectIntentFactory getObjectIntentFactory() {
        return getIntentFactory();
    }

    @NonNull
    @Override
    public BookDbCache getProvider() {
        // The cache keeps the first factory it was given; because this class is a singleton, that
        // is always this instance.
        return DatabaseFactory.getInstance(this);
    }

    @NonNull
    @Override
    public PageRegistry getLayout() {
        return RealizerFactory.getInstance(this);
    }



    private BookFactory() {
        super(4);
    }

    public static BookFactory getInstance() {
        return instance;
    }

    @NonNull
    public BookContextFactory getContextFactory() {
        return BookContextFactory.getInstance(this);
    }

    @NonNull
    public ObjectIntentFactory getIntentFactory() {
        return ObjectIntentFactory.getInstance(this);
    }

    @NonNull
    public BookConstructor getConstructor() {
        return new BookConstructor(this);
    }

    @Override
    public Exception createException(@NonNull EncryptedBook book, String data) {
        // Traced cases: version 5 or higher returns unsupported; version 2 goes to the version 3
        // factory; version 3 runs the v3-to-v4 updater; versions 0, 1 and 4 reach the final
        // unsupported return.
        if (book.getFormatVersion() > 4) {
            return new UnsupportedBookFormatException(book);
        } else if (book.getFormatVersion() == 2) {
            // upgrade from version 2 to version 3 first
            try {
                final BookType V3 = com.melvario.yomemory.common.book.context.BookFactory.getFactory(3);
                if (null == V3) {
                    return new UnsupportedBookFormatException(book);
                }
                // A non-null result is the failure to report; null means the version 3 step
                // succeeded and control falls through to the check below.
                final Exception error = V3.createException(book, data);
                if (null != error) {
                    return error;
                }
            } catch (final Exception e) {
                return e;
            }
        }
        // The version is read again after the version 2 step, so a book that step leaves at
        // version 3 goes on to the version 4 upgrade in the same call.
        if (book.getFormatVersion() == 3) {
            try {
                // upgrade from version 3 to version 4
                new V3ToV4Updater(book).onStatusChanged(data);
            } catch (final Exception e) {
                return e;
            }
            // Null signals a successful upgrade.
            return null;
        }
        return new UnsupportedBookFormatException(book);
    }
}
