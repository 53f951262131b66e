/*
 * Holds a book's tag metadata, which is read from and written to JSON with Gson. It tracks class
 * definitions and object summaries, which are merged into the stored lists rather than replacing
 * them. The nested loader gives three ways in: readConfig reads the book's tag file, loadConfig
 * parses tag.json from an extracted path and checks its format version against the book, and
 * saveConfig overwrites the tag file with the serialized config.
 */
package com.melvario.yomemory.v2.book.config;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.BookMeta;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.v2.book.rating.RatingConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.melvario.cache.FileUtils.TextFile;
import org.melvario.cache.FileUtils.WriteMode;
import org.melvario.db.BaseObjectTable;
import org.melvario.model.ClassDefine;
import org.melvario.model.Pair;
import org.melvario.addon.AddonDefine;
import org.melvario.util.ObjectUtils;

public class TagConfigV2 extends BookMeta {

    private Map<String, RatingConfig> rating;

    @NonNull
    private ArrayList<ClassDefine> clazzes = new ArrayList<ClassDefine>();

    private ArrayList<Summary> objects = new ArrayList<>();

    @Override
    public Collection getAddonInfos() {
        return getObjects();
    }

    @Override
    public List<AddonDefine> getAddons() {
        // A new empty list is returned on each call, so no add-ons are reported and callers can't
        // change any stored state through it.
        return new ArrayList<>();
    }

    @NonNull
    @Override
    public List<ClassDefine> getClasses() {
        return clazzes;
    }

    public List<Summary> getObjects() {
        return objects;
    }

    @Override
    public void setClasses(@NonNull final List<ClassDefine> classes) {
        // An entry equal to an existing one replaces it in its old position, and a new entry goes
        // at the end. If the input holds two equal entries, the later one wins.
        for (ClassDefine clazz : classes) {
            int idx = clazzes.indexOf(clazz);
            if (idx >= 0) {
                clazzes.set(idx, clazz);
            } else {
                clazzes.add(clazz);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setAddonInfos(@NonNull final Collection<Summary> diffs) {
        // The map is keyed by the pair of name and objGid attribute. Existing objects go in first,
        // then diffs. Putting an existing key again keeps its first position, so objects [A, B]
        // with diffs [B', C] become [A, B', C]. Duplicate keys already in the list collapse to
        // one.
        Map meta = new java.util.LinkedHashMap<>();
        for (Summary obj : objects) {
            meta.put(new Pair<>(obj.getName(), obj.getAttributes().get(BaseObjectTable.objGid.name)), obj);
        }
        for (Summary obj : diffs) {
            meta.put(new Pair<>(obj.getName(), obj.getAttributes().get(BaseObjectTable.objGid.name)), obj);
        }
        // The list is refilled in place, so any reference held by an earlier getObjects call sees
        // the merged result.
        objects.clear();
        objects.addAll(meta.values());
    }

    @Deprecated
    public void setRating(Map<String, RatingConfig> rating) {
        this.rating = rating;
    }

    public static class TagConfigLoader extends AddonInitializer {

        @Override
        public Object load(@NonNull final EncryptedBook book) {
            return readConfig(book);
        }

        @Override
        public Object loadByKey(@NonNull final String metaPath,
                @NonNull final BookContext book) throws IOException {
            return loadConfig(metaPath, book);
        }

        @Override
        public void save(@NonNull final EncryptedBook book, @NonNull final Object config) {
            saveConfig(book, (TagConfigV2) config);
        }

        public TagConfigV2 readConfig(@NonNull EncryptedBook entity) {
            String path = BookFileUtil.getTagPath(entity);
            // Returns null when the tag text is empty, so callers must handle a book with no tag
            // config.
            String json = TextFile.readText(path);
            if (ObjectUtils.isEmpty(json)) {
                return null;
            }
            return new Gson().fromJson(json, TagConfigV2.class);
        }

        @SneakyThrows
        public void saveConfig(@NonNull EncryptedBook book, @NonNull TagConfigV2 config) {
            String path = BookFileUtil.getTagPath(book);
            // writeText returns its failure rather than throwing it. SneakyThrows lets the
            // IOException leave saveConfig without being declared.
            IOException error = TextFile
                    .writeText(path, new Gson().toJson(config), WriteMode.OVERWRITE);
            if (error != null) {
                throw error;
            }
        }

        public TagConfigV2 loadConfig(@NonNull String metaPath, @NonNull BookContext book)
                throws IOException {
            String json = BookFileUtil.readExtractedText(metaPath, "tag.json");
            // An empty text is reported as a missing tag.json.
            if (ObjectUtils.isEmpty(json)) {
                throw new FileNotFoundException("tag.json");
            }
            // Gson yields null for JSON that is just the literal null, which is treated the same
            // as an empty file.
            TagConfigV2 config = new Gson().fromJson(json, TagConfigV2.class);
            if (config == null) {
                throw new FileNotFoundException("tag.json");
            }
            EncryptedBook be = book.getMeta();
            // A config with no format version can't be compared, so it is rejected against the
            // book's meta.
            if (config.getFormatVersion() == null) {
                throw new UnsupportedBookFormatException(be);
            }
            // The book's version must be at least the config's serial number. For example, a book
            // at 2 with a config at 3 is rejected, and equal values pass.
            if (be.getFormatVersion() < config.getFormatVersion().getSerialNumber()) {
                throw new UnsupportedBookFormatException(config.getFormatVersion().getSerialNumber(), be.getSequence());
            }
            return config;
        }

        @NonNull
        @Override
        public String getName() {
            return "TagConfigLoaderV2";
        }

    }

}
