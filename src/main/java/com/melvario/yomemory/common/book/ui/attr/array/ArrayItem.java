/*
 * Wraps one entry of an array attribute together with its position so that entry holders can
 * number it. The nested subclasses fix the data type to text, file or object.
 */
package com.melvario.yomemory.common.book.ui.attr.array;

import android.support.annotation.NonNull;

import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.ui.attr.holder.AttrItem;

import org.melvario.model.AttributeMeta;
import org.melvario.model.DynamicObject;

public class ArrayItem<D> extends AttrItem.ModelAttr<D> {

    /**
     * Zero-based position of the entry; holders add one when showing it.
     */
    final int index;

    public ArrayItem(@NonNull AttributeMeta array, @NonNull D data, int index) {
        super(array, data);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static class TextArrayItem extends ArrayItem<String> {

        /**
         * Measured line count of the text. TextArrayHolder reads it to decide on the more marker
         * and only measures when it is negative.
         */
        int lineCount;

        protected TextArrayItem() {
            super(null, null, 0);
        }
    }

    public static class FileArrayItem extends ArrayItem<FileBookItem> {

        protected FileArrayItem() {
            super(null, null, 0);
        }
    }

    public static class ObjectArrayItem extends ArrayItem<DynamicObject> {

        public ObjectArrayItem(@NonNull AttributeMeta array, @NonNull DynamicObject data,
                               int index) {
            super(array, data, index);
        }
    }
}
