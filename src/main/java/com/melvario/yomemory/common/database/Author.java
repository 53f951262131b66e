/*
 * Represents an author as a gid and display name, exposed as a Describable of object type AUTHOR.
 * Two fixed instances take their gids from the native Cutil instance: SYSTEM, and LOCAL, which
 * AuthorSession uses as its starting author. Equality and hash depend only on gid, so authors with
 * the same gid but different names are equal, and AuthorDatabaseManager relies on that when
 * deciding whether to rebuild its instance.
 */
package com.melvario.yomemory.common.database;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.ndk.Cutil;

import org.melvario.model.Describable;

/**
 * 当前"登录者".
 */
public class Author implements Describable<ObjectType> {

    /**
     * Both constants call into Cutil during class initialization, so the first use of Author runs
     * those native calls.
     */
    public static final Author SYSTEM = new Author(Cutil.getInstance().getSystemAuthorGid(),
            "system");

    public static final Author LOCAL = new Author(Cutil.getInstance().getLocalAuthorGid(), "未登录");

    private long gid;

    private String name;

    @Override
    @NonNull
    public ObjectType getEntity() {
        return getEntityType();
    }

    public Author(final long gid, final String name) {
        this.gid = gid;
        this.name = name;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (null == o || this.getClass() != o.getClass()) {
            return false;
        }

        final Author author = (Author) o;
        //noinspection RedundantIfStatement
        if (this.gid != author.gid) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit gid into an int the same way Long.hashCode does; e.g. gid 0x100000001
        // gives 0x100000001 ^ 1 = 0x100000000, which truncates to 0.
        return (int) (this.gid ^ (this.gid >>> 32));
    }

    @Override
    public long getSequence() {
        // The sequence is the gid itself, so anything keyed by sequence matches the author's gid.
        return this.gid;
    }

    @Override
    @NonNull
    public String getType() {
        return getEntityType().getCode();
    }

    @NonNull
    public ObjectType getEntityType() {
        return ObjectType.AUTHOR;
    }

    public String getName() {
        return this.name;
    }
}
