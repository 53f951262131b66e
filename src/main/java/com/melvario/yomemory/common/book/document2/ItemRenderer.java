/*
 * Renders a PhotoBookItem as a single tagged link through DocumentBackup.appendTag, pointing at
 * the photo's object URL. The label is the photo's description when one exists, and otherwise the
 * file name without its directory. Any other data type leaves the builder unchanged.
 */
package com.melvario.yomemory.common.book.document2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.PhotoBookItem;
import com.melvario.yomemory.common.book.document2.DocumentCodec.DocumentBackup;
import com.melvario.yomemory.common.util.UrlUtil;

import org.melvario.util.ObjectUtils;

public class ItemRenderer implements Renderer {

    /**
     * One DocumentBackup is created per renderer and reused on every call.
     */
    private final DocumentBackup renderer = new DocumentBackup();

    @Override
    public StringBuilder render(final Context context, @NonNull Object data,
                                final @Nullable StringBuilder builder) {
        final StringBuilder output;
        // A null builder gets a fresh one, so callers may chain calls or start a new output.
        if (null == builder) {
            output = new StringBuilder();
        } else {
            output = builder;
        }
        if (!PhotoBookItem.class.isInstance(data)) {
            return output;
        }
        final PhotoBookItem photo = (PhotoBookItem) data;
        String text = photo.getSourceFile();
        // For example, "dir/sub/img.jpg" becomes "img.jpg", while a path with no slash is kept
        // whole.
        final int sep = text.lastIndexOf('/');
        if (sep >= 0) {
            text = text.substring(sep + 1);
        }
        // prefer the description, fall back to the file name
        final String desc = photo.getDescription();
        renderer.appendTag(!ObjectUtils.isEmpty(desc) ? desc : text, UrlUtil.buildObjectUrl(photo), output);
        return output;
    }
}
