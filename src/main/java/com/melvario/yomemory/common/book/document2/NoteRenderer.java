/*
 * Renders a FileBookItem as a tagged link whose text is the file name without its directory. A
 * non-empty description is appended first on its own line. Non-file data returns the builder
 * unchanged, and a null builder is replaced with a new one.
 */
package com.melvario.yomemory.common.book.document2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.document2.DocumentCodec.DocumentBackup;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.util.ObjectUtils;

public class NoteRenderer implements Renderer {

    private final DocumentBackup render = new DocumentBackup();

    @Override
    public StringBuilder render(@NonNull final Context context, @NonNull final Object data,
                                final @Nullable StringBuilder builder) {
        final StringBuilder output;
        if (null == builder) {
            output = new StringBuilder();
        } else {
            output = builder;
        }
        // Any data other than a FileBookItem returns the builder unchanged.
        if (!FileBookItem.class.isInstance(data)) {
            return output;
        }
        final FileBookItem note = (FileBookItem) data;
        // link text is the file name without its directory
        String text = note.getSourceFile();
        final int sep = text.lastIndexOf('/');
        if (sep >= 0) {
            text = text.substring(sep + 1);
        }
        final String description = note.getDescription();
        if (!ObjectUtils.isEmpty(description)) {
            // The description goes before the link and starts with a newline. Unlike ItemRenderer,
            // it never replaces the link text.
            output.append('\n').append(description);
        }
        render.appendTag(text, UrlUtil.buildObjectUrl(note), output);
        return output;
    }
}
