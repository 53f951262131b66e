/*
 * A generic file item in a book with the FILE object type. Its file type starts as
 * BookFileType.ALL and is set at runtime together with the source file path.
 */
package com.melvario.yomemory.common.book;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.addon.ObjectType;

import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;

public class FileBookItem extends BookFileItem {

    @NonNull
    private BookFileType fileType = BookFileType.ALL;

    public FileBookItem(long sequence, long book) {
        super(ObjectType.FILE, sequence, book, TypedItem.DEFAULT_ID, TimedKey.ZERO_ID);
    }

    public FileBookItem(long sequence, long book, long gid, long id) {
        super(ObjectType.FILE, sequence, book, gid, id);
    }

    @NonNull
    @Override
    public BookFileType getFileType() {
        return fileType;
    }

    /**
     * The file type and the source file are set in one call, so the two are updated together.
     */
    public void setFileType(@NonNull BookFileType fileType, @NonNull String sourceFilePath) {
        this.fileType = fileType;
        super.setSourceFile(sourceFilePath);
    }
}
