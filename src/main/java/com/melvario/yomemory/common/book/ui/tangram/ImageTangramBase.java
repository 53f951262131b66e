package com.melvario.yomemory.common.book.ui.tangram;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.ui.event.ModelHolder;

/**
 * Base for the event objects posted on the event bus; each carries one image item.
 */
public class ImageTangramBase extends ModelHolder<FileBookItem> {

    /**
     * Initialize with an object.
     *
     * @param v object to hold.
     */
    public ImageTangramBase(@NonNull final FileBookItem v) {
        super(v);
    }
}
