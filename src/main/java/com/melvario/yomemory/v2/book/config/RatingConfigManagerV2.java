/*
 * Provides rating storage and rating-configuration file access for a book. RatingFactory turns a
 * target object into an 'overall' record plus one record per configured item, reading and writing
 * them through RatingDao. RatingConfigLoader reads the TagConfig that carries the rating settings
 * from JSON and writes back only its rating part. The two store getters build a new helper on each
 * call, so those helpers keep no state beyond the book context and DAO they hold.
 */
package com.melvario.yomemory.v2.book.config;

import static org.melvario.model.ObjectKey.ZERO_ID;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.rating.RatingRepository;
import com.melvario.yomemory.common.rating.RatingValue;
import com.melvario.yomemory.v2.book.rating.RatingConfig;
import com.melvario.yomemory.v2.book.rating.RatingDao;
import com.melvario.yomemory.v2.book.rating.RatingRecord;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.melvario.cache.FileUtils;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.Pair;
import org.melvario.util.ObjectUtils;

public class RatingConfigManagerV2 extends
        RatingManager<BookContextV2, RatingConfig, TagConfig, RatingRecord> {

    @NonNull
    @Override
    public RatingStore getRatingStore() {
        // Same as createFactory: a new RatingFactory bound to this manager's book on each call.
        return createFactory();
    }

    public RatingConfigManagerV2(@NonNull BookContextV2 bookContext) {
        super(bookContext);
    }

    @NonNull
    @Override
    public ConfigStore<TagConfig> getConfigStore() {
        return new RatingConfigLoader();
    }

    @NonNull
    public RatingFactory createFactory() {

        return new RatingFactory(this.getBook());
    }

    @NonNull
    @Override
    public String getName() {
        return "RatingConfigManagerV2";
    }

    /**
     * Keeps the accessor for book and schema lookups and the RatingDao fetched once at
     * construction; saveRecordMap fetches its own DAO from the context instead.
     */
    public static class RatingFactory implements RatingStore {

        @NonNull
        private final BookAccessor accessor;

        private final RatingDao dao;

        public RatingFactory(@NonNull BookAccessor accessor) {
            this.accessor = accessor;
            this.dao = accessor.getBookConfig().getTable(RatingDao.class);
        }

        @NonNull
        @Override
        public String getTypeName() {
            // 'overall' is also the type given to the total record built in loadRecords.
            return "overall";
        }

        @Override
        public RatingRecord createRecord(long author, long book,
                String type, ObjectDescriptor doc, RatingValue evaluation) {

            return createRating(author, book, type, doc, evaluation);
        }

        public RatingRecord createRating(long author, long book,
                String type, ObjectDescriptor doc, RatingValue evaluation) {
            return new RatingRecord(author, book, type, doc, evaluation);
        }

        @Override
        public Pair queryRecords(
                @NonNull ObjectDescriptor doc,
                @NonNull RatingRepository config) {

            return loadRecords(doc, (RatingConfig) config);
        }

        @Override
        public boolean saveRecords(@NonNull ObjectDescriptor doc,
                @NonNull com.melvario.yomemory.common.rating.RatingRecord docRecord,
                @NonNull LinkedHashMap map) {

            return saveRecordMap(doc, (RatingRecord) docRecord, map);
        }

        @Override
        public boolean deleteRecords(@NonNull ObjectDescriptor doc) {
            // Reports whatever dao.canDelete answers for the target's type and id.
            return dao.canDelete(doc.getType(), doc.getId());
        }

        @Override
        public RatingRecord createRecordFrom(@NonNull ObjectDescriptor doc) {

            return findRating(doc);
        }

        @Override
        public boolean removeRecord(@NonNull com.melvario.yomemory.common.rating.RatingRecord record) {

            // Passes the record to saveRating, so the result is dao.save's.
            return saveRating((RatingRecord) record);
        }

        public RatingRecord findRating(@NonNull ObjectDescriptor doc) {

            return dao.findByTarget(doc.getType(), doc.getId());
        }

        /**
         * Returns the total record and a map from item code to item record in the configuration's
         * item order. Stored records are reused; anything missing is created in memory with an
         * empty RatingValue, and nothing is written here.
         */
        public Pair<RatingRecord, LinkedHashMap<String, RatingRecord>> loadRecords(
                @NonNull ObjectDescriptor doc,
                @NonNull RatingConfig config) {

            final BookContext context = accessor.getBookConfig();

            LinkedHashMap<String, RatingRecord> map = new LinkedHashMap<>();

            // The author id is the schema's sequence and the book id the book's sequence; both
            // only go into newly created records.
            final long authorId = context.getSchema().getSequence();
            final long bookId = accessor.getBook().getSequence();

            /// create total.
            RatingRecord totalRating;

            totalRating = findRating(doc);
            if (totalRating == null) {
                totalRating = createRating(authorId, bookId,
                        "overall",
                        doc,
                        new RatingValue());
            }

            /// create items.
            int count = config.getItemCount();
            for (int i = 0; i < count; i++) {
                String itemType = config.getItem(i).getCode();
                RatingRecord itemRating;
                // A total whose id equals ZERO_ID gets no item lookups, so every item gets a new
                // record; otherwise items are looked up by the total's target id and the item
                // code.
                if (ZERO_ID.longValue() == totalRating.getId()) {
                    itemRating = null;
                } else {
                    itemRating = dao.findByRating(totalRating.getTarget().getId(), itemType);
                }
                if (itemRating == null) {
                    itemRating = createRating(authorId, bookId, itemType, doc, new RatingValue());
                }

                // A repeated item code overwrites the earlier value but keeps its first position
                // in the LinkedHashMap.
                map.put(itemType, itemRating);
            }

            return new Pair<>(totalRating, map);
        }

        public boolean saveRating(@NonNull RatingRecord rating) {

            return dao.save(rating);
        }

        /**
         * Writes each item's rating value for the total's target, keyed by item code, in one
         * transaction; the first failed write or any exception returns false without marking
         * success.
         */
        public boolean saveRecordMap(@NonNull ObjectDescriptor doc,
                @NonNull RatingRecord totalRating,
                @NonNull LinkedHashMap<String, RatingRecord> map) {

            final BookContext context = accessor.getBookConfig();

            // Takes RatingDao from the context here rather than using the field.
            final RatingDao dao = context.getTable(RatingDao.class);

            context.startTransaction();
            try {
                for (Map.Entry<String, RatingRecord> itemEntry : map.entrySet()) {
                    String itemType = itemEntry.getKey();
                    RatingRecord rating = itemEntry.getValue();

                    if (!dao.saveForPage(totalRating.getTarget(),
                            totalRating.getTarget().getId(), itemType, rating.getRatingValue())) {
                        return false;
                    }
                }

                context.markTransactionSuccessful();
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                context.endTransaction();
            }
        }
    }

    /**
     * Its load methods return TagConfig objects parsed with Gson; save writes through
     * TagConfigV2.TagConfigLoader.
     */
    public static class RatingConfigLoader implements ConfigStore {

        private final TagConfigV2.TagConfigLoader tagConfigLoader = new TagConfigV2.TagConfigLoader();

        @Nullable
        @Override
        public Object load(@NonNull EncryptedBook book) {
            return loadRatingConfig(book);
        }

        @Nullable
        @Override
        public Object loadByKey(@NonNull String dir, @NonNull BookContext bookContext) throws IOException {
            return loadRatingConfigFromDir(dir, bookContext);
        }

        @Override
        public void save(@NonNull EncryptedBook book, @NonNull Object config) {
            saveRatingConfig(book, (TagConfig) config);
        }

        /**
         * Reads 'tag.json' from an extracted directory. Empty text or a null parse throws
         * FileNotFoundException; a missing format version, or a serial number above the book's
         * format version, throws UnsupportedBookFormatException. Example: book version 1 with
         * config serial 2 is rejected, and equal values pass.
         */
        @Nullable
        public TagConfig loadRatingConfigFromDir(@NonNull String dir, @NonNull BookContext bookContext)
                throws IOException {

            final String tagJson = BookFileUtil.readExtractedText(dir, "tag.json");
            if (ObjectUtils.isEmpty(tagJson)) {
                throw new FileNotFoundException("tag.json");
            }

            final Gson gson = new Gson();
            final TagConfig tagConfig = gson.fromJson(tagJson, TagConfig.class);
            if (tagConfig == null) {
                throw new FileNotFoundException("tag.json");
            }
            final EncryptedBook book = bookContext.getMeta();
            if (tagConfig.getFormatVersion() == null) {
                throw new UnsupportedBookFormatException(book);
            } else if (book.getFormatVersion() < tagConfig.getFormatVersion().getSerialNumber()) {
                throw new UnsupportedBookFormatException(
                        tagConfig.getFormatVersion().getSerialNumber(),
                        book.getSequence());
            }

            return tagConfig;
        }

        @Nullable
        public TagConfig loadRatingConfig(@NonNull EncryptedBook book) {

            // Returns null when the tag file has no text; malformed JSON is not caught, so Gson's
            // JsonSyntaxException reaches the caller.
            String text = FileUtils.TextFile.readText(BookFileUtil.getTagPath(book));
            if (ObjectUtils.isEmpty(text)) {
                return null;
            }

            final Gson gson = new Gson();
            return gson.fromJson(text, TagConfig.class);
        }

        public void saveRatingConfig(@NonNull EncryptedBook book, @NonNull TagConfig config) {

            // Reads the stored TagConfigV2, replaces only its rating section with the one from
            // config and saves it back; if nothing can be read, nothing is saved.
            final TagConfigV2 tagConfig2 = this.tagConfigLoader.readConfig(book);
            if (tagConfig2 == null) {
                return;
            }
            tagConfig2.setRating(config.getRating());

            this.tagConfigLoader.saveConfig(book, tagConfig2);
        }
    }
}
