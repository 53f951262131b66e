/*
 * Declares the publishing listener type and the named steps of a publish run. Locally, publish
 * always throws, because publishing only runs on the publish server.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;

import org.melvario.cache.Saver;

public abstract class BookPublisher<BM extends BookType, DB extends BookContext, F extends BookDbCache<BM, DB>> extends BookSessionBase<BM, DB, F> {

    /**
     * Always throws, whatever its arguments; no book is ever returned.
     */
    public static EncryptedBook publish(final long bookId, @Nullable final PublishListener saver) throws Exception {
        throw new Exception("Only publish server can run this.");
    }

    public interface PublishListener extends Saver<EncryptedBook> {

    }

    /**
     * Each step carries a display label that getLabel returns.
     */
    public enum PublishStep {
        COPY("导出文件"),
        SET_GID("生成唯一标识"),
        ENCRYPT_PATH("混淆文件路径"),
        FILE_SIGN("文件签名"),
        PUBLISH_PACK("文件打包")
        ;

        final String name;

        PublishStep(String name) {
            this.name = name;
        }

        public String getLabel() {
            return name;
        }
    }
}
