/*
 * Describes a book: its author's sequence, format version, titles, description, history of
 * sequences, edit version, status and cover keys. Identity rests on gid alone, because equals and
 * hashCode read only that field. Changing gid through setGid while a book sits in a hash-based
 * collection therefore breaks lookups. copy makes a shallow clone and then gives only the history
 * array its own copy, so authorInfo, editVersion and the covers stay shared with the original.
 */
package com.melvario.yomemory.common.book;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.R;
import com.melvario.yomemory.common.database.Author;
import com.melvario.yomemory.common.addon.AddonInfo;
import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.model.Copyable;
import org.melvario.model.Entity;
import org.melvario.model.ObjectKey;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;
import org.melvario.g.time.TimeUtil;

import java.io.Serializable;

public class Book implements Serializable, Copyable, TypedItem, Entity.HasOwner {
    /**
     * Bit value kept in status; every new book starts with status equal to this flag.
     */
    private final static int FLAG_DRAFT = 0x0001;
    /**
     * Returned by getSequence, and the only field that equals and hashCode compare.
     */
    private long gid = Book.DEFAULT_ID;
    /**
     * Taken from authorInfo.getSequence() in the constructor and never updated afterwards.
     */
    private long author;
    private int formatVersion;
    @NonNull
    private String title;
    @NonNull
    private String subTitle;
    @Nullable
    private String description;
    private long[] bookHistory;
    private Author authorInfo;
    private AddonInfo editVersion;
    private int status = FLAG_DRAFT;
    private boolean requireAuthorization = false;
    private ObjectKey.DefaultObjectKey frontCover = null;
    private ObjectKey.DefaultObjectKey backCover = null;

    /**
     * authorInfo must not be null, because its sequence is read at once. The edit version starts
     * as a new AddonInfo stamped with the current time and a fixed label.
     */
    public Book(int fileVersion, @NonNull String title,
                @NonNull String subTitle, Author authorInfo) {
        this.author = authorInfo.getSequence();
        this.formatVersion = fileVersion;
        this.title = title;
        this.subTitle = subTitle;

        this.authorInfo = authorInfo;

        editVersion = new AddonInfo(TimeUtil.now(), "初始版本");
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        // isInstance accepts subclasses, so an EncryptedBook and a Book with the same gid are
        // equal. Both methods are final, so subclasses cannot change this.
        if (!Book.class.isInstance(o)) return false;

        Book book = (Book) o;

        if (gid != book.gid) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the 64-bit gid into 32 bits by XORing its high half into its low half, the same
        // scheme as Long.hashCode. For example, gid 1 gives 1, and gid 2^32 also gives 1.
        return (int) (gid ^ (gid >>> 32));
    }

    @Override
    public String toString() {
        return "Book{" +
                "gid=" + gid +
                ", title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                '}';
    }

    /**
     * Delegates to copy, so a subclass that overrides copy also controls what clone returns.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    public Book copy() {
        Book book;
        try {
            // Object.clone copies every field by reference; if cloning is refused, the checked
            // exception is rethrown as an Error.
            book = (Book) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("clone book failed", e);
        }
        // A null history stays null. Otherwise the copy gets its own array, so writing to one
        // book's history does not change the other's.
        if (book.bookHistory != null) {
            book.bookHistory = new long[this.bookHistory.length];
            System.arraycopy(this.bookHistory, 0, book.bookHistory, 0, this.bookHistory.length);
        }
        return book;
    }

    @Override
    @NonNull
    public ObjectType getEntity() {
        return getObjectType();
    }

    @NonNull
    public ObjectType getObjectType() {
        return ObjectType.BOOK;
    }

    public long getAuthor() {
        return author;
    }

    @NonNull
    @Override
    public String getType() {
        return getObjectType().getCode();
    }

    @Override
    public long getSequence() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    @Override
    @NonNull
    public Entity getOwner() {
        return this;
    }

    public Author getAuthorInfo() {
        return authorInfo;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public AddonInfo getEditVersion() {
        return editVersion;
    }

    public void setEditVersion(AddonInfo editVersion) {
        this.editVersion = editVersion;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * When ObjectUtils.isEmpty reports the subtitle empty, only the title is shown. Otherwise the
     * title and subtitle are joined by the book_title_split string from the given context.
     */
    public String getDisplayTitle(@NonNull Context context) {
        return ObjectUtils.isEmpty(subTitle) ? title :
                title + context.getString(R.string.book_title_split) + subTitle;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    @NonNull
    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(@NonNull String subTitle) {
        this.subTitle = subTitle;
    }

    @NonNull
    public long[] getBookHistory() {
        // An empty or missing history is replaced and stored as a one-element array holding the
        // current gid. For example, gid 42 with no history gives [42]. The stored array itself is
        // returned, so writes by callers change this book.
        if (CollectionUtils.isEmpty(bookHistory))
            bookHistory = new long[]{getSequence()};

        return bookHistory;
    }

    public void setBookHistory(@NonNull long[] bookHistory) {
        this.bookHistory = bookHistory;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public boolean isRequireAuthorization() {
        return requireAuthorization;
    }

    public void setRequireAuthorization(boolean requireAuthorization) {
        this.requireAuthorization = requireAuthorization;
    }

    /**
     * Null until setFrontCover is called.
     */
    public ObjectKey getFrontCover() {
        return frontCover;
    }

    public void setFrontCover(@NonNull ObjectKey frontCover) {
        // Keeps a new DefaultObjectKey built from the given key, not the caller's object.
        this.frontCover = new ObjectKey.DefaultObjectKey(frontCover);
    }

    public void setBackCover(@NonNull TimedKey backCover) {
        this.backCover = new ObjectKey.DefaultObjectKey(backCover);
    }
}
