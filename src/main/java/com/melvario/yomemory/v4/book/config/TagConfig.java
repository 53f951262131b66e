/*
 * Holds tag settings from tag.json, mainly an "enum" map of EnumDefine entries on top of
 * ConfigStore. Loader reads it from a book's tag path or an extracted directory. It writes it back
 * as Gson JSON, overwriting the file. On upgrade it merges the source config into the target.
 */
package com.melvario.yomemory.v4.book.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookMeta;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.melvario.cache.FileUtils.TextFile;
import org.melvario.cache.FileUtils.WriteMode;
import org.melvario.model.EnumDefine;
import org.melvario.util.ObjectUtils;

import com.melvario.yomemory.v3.book.page.ConfigStore;

public class TagConfig extends ConfigStore {

    private static final String LOG_TAG = "TagConfigV4";

    @SerializedName("enum")
    @Nullable
    private Map<String, EnumDefine> enumConfig = new HashMap<>();

    @Nullable
    public Map<String, EnumDefine> getEnumConfig() {
        return enumConfig;
    }

    @NonNull
    @Override
    public String getName() {
        return LOG_TAG;
    }


    public static class Loader extends BookMeta.AddonInitializer {

        @Override
        public Object load(@NonNull EncryptedBook book) {
            return loadFromBook(book);
        }

        @Override
        @Nullable
        public Object loadByKey(@NonNull String key, @NonNull BookContext bc) throws IOException {
            return loadFromPath(key, bc);
        }

        @Override
        public void save(@NonNull EncryptedBook book, @NonNull Object info) {
            // Casts without checking, so an info of another type fails with ClassCastException.
            save(book, (TagConfig) info);
        }

        @Override
        public void upgrade(@NonNull BookContext bc, @NonNull BookMeta target, @NonNull BookMeta source) {
            merge(bc, (TagConfig) target, (TagConfig) source);
        }

        /**
         * Rethrows the IOException returned by writeText without declaring it.
         */
        @SneakyThrows
        public void save(@NonNull EncryptedBook book, @NonNull TagConfig info) {
            IOException error = TextFile.writeText(
                    BookFileUtil.getTagPath(book), new Gson().toJson(info), WriteMode.OVERWRITE);
            if (error != null) {
                throw error;
            }
        }

        public void merge(@NonNull BookContext bc, @NonNull TagConfig target, @NonNull TagConfig source) {
            // Enum entries are merged first, then the addon infos are replaced wholesale by the
            // source's, then the base upgrade runs.
            mergeEnumConfig(target, source);
            target.setAddonInfos(source.getAddonInfos());
            super.upgrade(bc, target, source);
        }

        protected void mergeEnumConfig(@NonNull TagConfig target, @NonNull TagConfig source) {
            // A null source map leaves the target unchanged.
            if (source.enumConfig == null) {
                return;
            }
            if (target.enumConfig == null) {
                // Copies the source map so the target never shares it.
                target.enumConfig = new HashMap<>(source.enumConfig);
            } else {
                // Source entries win on equal keys: target {a:X, b:Y} plus source {b:Z} gives
                // {a:X, b:Z}.
                target.enumConfig.putAll(source.enumConfig);
            }
        }

        @Nullable
        public TagConfig loadFromPath(@NonNull String path, @NonNull BookContext bc) throws IOException {
            String content = BookFileUtil.readExtractedText(path, "tag.json");
            // A missing or empty tag.json is not an error here and yields null.
            if (ObjectUtils.isEmpty(content)) {
                return null;
            }
            final TagConfig config = new Gson().fromJson(content, TagConfig.class);
            EncryptedBook book = bc.getMeta();
            if (config.getFormatVersion() == null) {
                throw new UnsupportedBookFormatException(book);
            }
            // The book's format version must be at least the config's serial number: a book at 3
            // with a config serial of 4 throws.
            if (book.getFormatVersion() < config.getFormatVersion().getSerialNumber()) {
                throw new UnsupportedBookFormatException(config.getFormatVersion().getSerialNumber(), book.getSequence());
            }
            return config;
        }

        /**
         * Unlike loadFromPath, this performs no version checks.
         */
        public TagConfig loadFromBook(@NonNull EncryptedBook book) {
            String content = TextFile.readText(BookFileUtil.getTagPath(book));
            if (ObjectUtils.isEmpty(content)) {
                return null;
            }
            return new Gson().fromJson(content, TagConfig.class);
        }

        @NonNull
        @Override
        public String getName() {
            return "TagConfigLoaderV4";
        }
    }
}
