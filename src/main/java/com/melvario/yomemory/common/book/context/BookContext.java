/*
 * Provides the database context of one open book. The superclass receives the current session's
 * author, the book, its SQLite database and a table list that a subclass passes in, extended with
 * the common relation, class and attribute managers and the book's GPS table managers. Lookups
 * arrive either as descriptor URLs through findTyped, which filters by book id before delegating
 * to find, or as store names through getStore, which maps fixed object type codes to table
 * managers and other names to class-based tables. A TransactionalManager built around this context
 * serves as both the cache and the definitions helper, and subclasses supply the page table.
 */
package com.melvario.yomemory.common.book.context;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.melvario.db.EditObjectHelper;
import org.melvario.db.ObjectQueryTable;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.TableManager;
import org.melvario.dynamic.AddonTableManager;
import org.melvario.dynamic.AttrTableManager;
import org.melvario.dynamic.ClassDatabase;
import org.melvario.dynamic.ClassTableManager;
import org.melvario.dynamic.YoObjectHelper;
import org.melvario.model.ClassManager;
import org.melvario.model.Entity;
import org.melvario.model.Pair;
import org.melvario.model.MutableObject.MutableObjectHolder;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

import com.melvario.yomemory.common.book.BookItemDescriptor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.gps.PageTableManager;
import com.melvario.yomemory.common.book.gps.PhotoTableManager;
import com.melvario.yomemory.common.book.gps.TrackDataTableManager;
import com.melvario.yomemory.common.book.gps.TrackObjTableManager;
import com.melvario.yomemory.common.book.gps.TransactionalManager;
import com.melvario.yomemory.common.book.gps.YmdTableManager;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.addon.ObjectType;

import static com.melvario.yomemory.common.addon.ObjectType.BOOK_DOCUMENT;
import static com.melvario.yomemory.common.addon.ObjectType.BOOK_PAGE;
import static com.melvario.yomemory.common.addon.ObjectType.FILE;
import static com.melvario.yomemory.common.addon.ObjectType.PHOTO;
import static com.melvario.yomemory.common.addon.ObjectType.TRACK;

public abstract class BookContext extends
        ClassDatabase<Author, EncryptedBook> {


    /**
     * Built with this context as its owner; getDefinitions returns it, and getStore's class branch
     * queries through it.
     */
    private final TransactionalManager cache;

    @NonNull
    private final BookType factory;

    @Override
    public YoObjectHelper getDefinitions() {
        return getCache();
    }

    protected <M extends BookType> BookContext(
            @NonNull M bf,
            @NonNull EncryptedBook book,
            @NonNull SQLiteDatabase db,
            boolean versionIncrement,
            @NonNull List<Class<TableManager>> tables) {
        // The author is taken from the current session when the context is built, not supplied by
        // the caller.
        super(AuthorSession.getInstance().getAuthor(),
                book, db,
                versionIncrement,
                CollectionUtils.appendAll(tables,
                        ObjectRelationTableManager.class,
                        ClassTableManager.class,
                        AttrTableManager.class,

                        YmdTableManager.class,
                        TrackDataTableManager.class,
                        TrackObjTableManager.class,
                        PhotoTableManager.class,
                        FileTableManager.class));

        this.factory = bf;
        // Assigned only after the superclass constructor has returned, so this field is still null
        // while that constructor runs.
        this.cache = new TransactionalManager(this);
    }

    public TransactionalManager getCache() {
        return cache;
    }

    @Override
    public final <T extends MutableObjectHolder> T findTyped(@Nullable String url) {
        if (ObjectUtils.isEmpty(url)) {
            return null;
        }
        // Any parse or lookup exception is swallowed and reported as null, so a malformed URL and
        // a missing item look the same to the caller.
        try {
            final BookItemDescriptor descriptor = BookItemDescriptor.BookItemDescriptorFactory
                    .parseDescriptorUrl(url);
            if (descriptor == null) {
                return null;
            }
            // items of other books are only accepted when they belong to this book's history
            if (descriptor.getBookId() > 1L &&
                    descriptor.getBookId() != getMeta().getSequence() &&
                    !CollectionUtils.contains(getMeta().getBookHistory(), descriptor.getBookId())) {
                return null;
            }
            return (T) find(descriptor);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    public final <T extends MutableObjectHolder> T findBook(@NonNull String url, long id) {
        // Passes Entity.DEFAULT_ID together with the given id to lookup; the result type is
        // inferred at the call site.
        return lookup(url, Entity.DEFAULT_ID, id);
    }

    @Nullable
    @Override
    public ObjectQueryTable getStore(@NonNull String name) {
        // The page code is compared with equalsLoosely and the other fixed codes with exact
        // equals; these fixed codes are checked before any class lookup, so a class sharing one of
        // them is never reached here.
        if (ObjectUtils.equalsLoosely(ObjectType.BOOK_PAGE.getCode(), name)) {
            return getPageBook();
        }
        if (ObjectType.BOOK_DOCUMENT.getCode().equals(name)) {
            return getTable(YmdTableManager.class);
        }
        if (ObjectType.PHOTO.getCode().equals(name)) {
            return getTable(PhotoTableManager.class);
        }
        if (ObjectType.FILE.getCode().equals(name)) {
            return getTable(FileTableManager.class);
        }

        // Names matched by the array form of findClass are served by the cache's query; otherwise
        // a match by the single-name form is served from the add-on table manager, and a name
        // matching neither gives null.
        if (getClassManager().findClass(new String[]{name}) != null) {
            return getCache().getQuery(name);
        } else if (getClassManager().findClass(name) != null) {
            return getTable(AddonTableManager.class).getObjectTable(name);
        }
        return null;
    }

    @NonNull
    public BookType getFactory() {
        return factory;
    }

    @Override
    protected void setSchema(@NonNull ClassManager schema) {
        super.setSchema(schema);
    }

    public void release() {

    }

    @NonNull
    public abstract <P extends BookPage, M extends PageTableManager<?, P>>
    M getPageBook();

    /**
     * list all editable object tables.
     */
    @NonNull
    public List<Pair<ObjectType, EditObjectHelper>> listBookEntries() {
        // A new list is built on each call, in the fixed order photo, file, track, document, page,
        // with the page entry coming from the subclass's getPageBook.
        final List<Pair<ObjectType, EditObjectHelper>> list = new ArrayList<>();

        list.add(new Pair<>(PHOTO, getTable(PhotoTableManager.class)));
        list.add(new Pair<>(FILE, getTable(FileTableManager.class)));

        list.add(new Pair<>(TRACK, getTable(TrackObjTableManager.class)));

        list.add(new Pair<>(BOOK_DOCUMENT, getTable(YmdTableManager.class)));
        list.add(new Pair<ObjectType, EditObjectHelper>(BOOK_PAGE, getPageBook()));

        return list;
    }
}
