/*
 * Book item backed by a source file and a description, both kept non-null by defaulting to empty
 * strings. The copy constructor carries both over after the superclass copy. Subclasses report
 * their file type and may change the source file through the protected setter.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.addon.ObjectType;

public abstract class BookFileItem extends BookItem {
    @NonNull
    private String sourceFile = "";
    private String description = "";

    protected BookFileItem(@NonNull ObjectType objectType, long bookId, long id, long itemId, long blockId) {
        super(objectType, bookId, id, itemId, blockId);
    }

    protected BookFileItem(@NonNull BookFileItem item) {
        super(item);
        this.sourceFile = item.sourceFile;
        this.description = item.description;
    }

    @NonNull
    public abstract BookFileType getFileType();

    @NonNull
    public String getSourceFile() {
        return this.sourceFile;
    }

    protected void setSourceFile(@NonNull String sourceFile) {
        this.sourceFile = sourceFile;
    }

    @NonNull
    public String getDescription() {
        return this.description;
    }

    public void setDescription(@Nullable String description) {
        // Null is stored as an empty string, so getDescription never returns null.
        this.description = description == null ? "" : description;
    }

    @Override
    public String toString() {
        // Includes the entity code and key id from the superclass along with this class's two
        // strings.
        return "BookFileItem{" +
                "objectType='" + this.getObject().getEntity().getCode() + '\'' +
                ", id='" + this.getKey().getId() + '\'' +
                ", sourceFile='" + this.sourceFile + '\'' +
                ", description='" + this.description + '\'' +
                '}';
    }
}
