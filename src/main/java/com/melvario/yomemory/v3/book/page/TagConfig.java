/*
 * Holds the tag configuration of a v3 book: the ConfigStore data plus a rating map read from
 * tag.json. TagConfigLoader reads tag.json from a book or an extracted folder and parses it twice,
 * as TagConfigV2 and as this class. applyConfig then copies the v2 classes and objects into the
 * inherited lists and maps. Folder loads also check the stored format version against the book's.
 * Saves write the whole object back as JSON, overwriting the file, and upgrading first copies the
 * target's addons into the source.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.BookMeta;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.v2.book.config.TagConfigV2;
import com.melvario.yomemory.v2.book.rating.RatingConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.melvario.cache.FileUtils.TextFile;
import org.melvario.cache.FileUtils.WriteMode;
import org.melvario.model.ClassDefine;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class TagConfig extends ConfigStore {

    private static final String LOG_TAG = "TagConfigV3";

    /**
     * Filled only by Gson, from the JSON field "rating".
     */
    private Map<String, RatingConfig> rating;

    //  ======================  extend methods  ====================================//

    private void applyConfig(@NonNull final TagConfigV2 c2) {
        List<ClassDefine> optClassDefineList = c2.getClasses();
        // The inherited lists are transient, so Gson leaves them null after parsing.
        if (allClass == null) {
            allClass = new ArrayList<>();
        }
        if (!CollectionUtils.isEmpty(optClassDefineList)) {
            // The v2 classes are appended, then every entry of allClass is indexed by code, so a
            // later entry replaces an earlier one with the same code in clazz.
            CollectionUtils.addCollectionItems(allClass, optClassDefineList);
            for (ClassDefine classDefine : allClass) {
                clazz.put(classDefine.getCode(), classDefine);
            }
        }
        if (allObject == null) {
            allObject = new ArrayList<>();
        }
        List<Summary> objectSummary = c2.getObjects();
        if (!CollectionUtils.isEmpty(objectSummary)) {
            CollectionUtils.addCollectionItems(allObject, objectSummary);
            for (Summary summary : allObject) {
                // Each summary is filed under its own name, which is the key rule init enforces.
                CollectionUtils.putItem(object, summary.getName(), summary);
            }
        }
    }

    //  ======================  implement methods  ====================================//

    @Override
    @NonNull
    public String getName() {
        return "TagConfigV3";
    }

    //  ======================  inner defined type  ====================================//

    public static class TagConfigLoader extends BookMeta.AddonInitializer {

        @Override
        public Object load(@NonNull final EncryptedBook book) {
            return loadFromBook(book);
        }

        @Override
        @Nullable
        public Object loadByKey(@NonNull final String extractedBase,
                                @NonNull final BookContext context)
                throws IOException {
            return loadFromFolder(extractedBase, context);
        }

        @Override
        public void save(@NonNull final EncryptedBook book,
                         @NonNull final Object addon) {
            saveToBook(book, (TagConfig) addon);
        }

        @Override
        public void upgrade(@NonNull final BookContext context,
                            @NonNull final BookMeta from,
                            @NonNull final BookMeta to) {
            mergeInto(context, (TagConfig) from, (TagConfig) to);
        }


        @Nullable
        public TagConfig loadFromFolder(@NonNull final String extractedBase,
                                        @NonNull final BookContext context)
                throws IOException {
            final String json = BookFileUtil.readExtractedText(extractedBase,
                    "tag.json");
            // An empty text returns null rather than throwing.
            if (ObjectUtils.isEmpty(json)) {
                return null;
            }

            TagConfigV2 orgC2 = null;
            TagConfig c = null;
            final Gson gson = new Gson();
            orgC2 = gson.fromJson(json, TagConfigV2.class);
            c = gson.fromJson(json, TagConfig.class);

            // If either parse yields nothing, the file is reported as missing.
            if (orgC2 == null || c == null) {
                throw new FileNotFoundException("tag.json");
            }
            final EncryptedBook book = context.getMeta();
            // A config without a format version cannot be checked, so it is rejected.
            if (c.getFormatVersion() == null) {
                throw new UnsupportedBookFormatException(book);
            }
            // For example, a book with format version 2 rejects a tag.json with serial 3 but
            // accepts serial 2 or lower.
            if (book.getFormatVersion() < c.getFormatVersion().getSerialNumber()) {
                throw new UnsupportedBookFormatException(c.getFormatVersion().getSerialNumber(), book.getSequence());
            }

            // merge the v2 data into the v3 config
            c.applyConfig(orgC2);

            return c;
        }

        public TagConfig loadFromBook(@NonNull final EncryptedBook book) {

            final String filePath = BookFileUtil.getTagPath(book);
            final String tagConfig = TextFile.readText(filePath);

            // Empty or missing text returns null, and book loads skip the format version check.
            TagConfig c = null;
            if (!ObjectUtils.isEmpty(tagConfig)) {
                final Gson gson = new Gson();
                TagConfigV2 orgC2 = gson.fromJson(tagConfig, TagConfigV2.class);
                c = gson.fromJson(tagConfig, TagConfig.class);
                c.applyConfig(orgC2);
            }
            return c;
        }

        @SneakyThrows
        public void saveToBook(@NonNull final EncryptedBook book,
                               @NonNull final TagConfig addon) {

            final String filePath = BookFileUtil.getTagPath(book);
            final Gson gson = new Gson();
            // writeText reports failure by returning the exception, and @SneakyThrows lets it be
            // rethrown without declaring IOException.
            IOException e = TextFile.writeText(filePath, gson.toJson(addon),
                    WriteMode.OVERWRITE);
            if (e != null) {
                throw e;
            }
        }

        public void mergeInto(@NonNull final BookContext context,
                              @NonNull final TagConfig from,
                              @NonNull final TagConfig to) {
            // The target's addons are merged into the source by code, replacing same-code entries,
            // before the base upgrade runs.
            from.addAddons(to.getAddons());
            super.upgrade(context, from, to);
        }

        @NonNull
        @Override
        public String getName() {
            return "TagConfigLoaderV3";
        }
    }
}
