/*
 * Describes one enum value by its code and class. It also builds the URL (protocol yomemory, host
 * enum) that names an enum item within a book.
 */
package com.melvario.yomemory.common.util;

import android.support.annotation.NonNull;

import java.io.File;

import org.melvario.model.EnumItem;
import org.melvario.model.TypeDescriptor;
import org.melvario.net.UrlBuilder;

public class EnumKey extends TypeDescriptor.AbstractTypeDescriptor {
    private final String clazz;
    private final long bookId;

    public EnumKey(long bookId, @NonNull String clazz, @NonNull String code) {
        // The code serves as both superclass constructor arguments.
        super(code, code);
        this.clazz = clazz;
        this.bookId = bookId;
    }

    public static String buildUrl(@NonNull long bookId, EnumItem enumItem) {
        // The path joins class and code with the file separator, e.g. "Color/RED" on Android; the
        // book id becomes the "book" parameter.
        return new UrlBuilder().setProtocol("yomemory").setHost("enum")
                .setPath(enumItem.getClazz() + File.separator + enumItem.getCode())
                .addParam("book", Long.valueOf(bookId))
                .toString();
    }

    @NonNull
    @Override
    public String getClazz() {
        return clazz;
    }
}
