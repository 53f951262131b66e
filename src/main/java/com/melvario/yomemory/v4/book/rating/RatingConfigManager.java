/*
 * Connects a book's rating schemes to stored ratings. RatingFileStore reads and writes schemes as
 * JSON. RatingItemHelper uses the rating DAO and the rating-attribute DAO to load, create, save
 * and delete an object's overall rating, per-item ratings and per-attribute ratings.
 * getRatingValue derives a star for a rated attribute from the attribute's current value, matched
 * against the star levels the scheme sets for it, and loadItems uses it to build or refresh
 * attribute ratings. Schemes are looked up by object type through getRatingByKey of the base
 * manager.
 */
package com.melvario.yomemory.v4.book.rating;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookContext;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.storage.BookFileUtil;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.rating.RatingRepository;
import com.melvario.yomemory.common.rating.RatingValue;
import com.melvario.yomemory.common.database.AuthorSession;
import com.melvario.yomemory.common.util.EnumKey;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.v4.book.config.BookDbManager;

import lombok.SneakyThrows;

import org.melvario.cache.FileUtils.TextFile;
import org.melvario.cache.FileUtils.WriteMode;
import org.melvario.model.AbstractDefine;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.Entity;
import org.melvario.model.IdentifiedHolder;
import org.melvario.model.ObjectDescriptor;
import org.melvario.model.ObjectKey;
import org.melvario.model.Pair;
import org.melvario.model.Range;
import org.melvario.model.ValueType;
import org.melvario.number.DoubleOps;
import org.melvario.number.LongOps;
import org.melvario.number.MathUtils.NumericBounds;
import org.melvario.util.CollectionUtils;
import org.melvario.util.ObjectUtils;

public class RatingConfigManager
        extends RatingManager<com.melvario.yomemory.v4.book.config.BookContext, RatingConfig, RatingConfigHolder, RatingAttr> {
    @Override
    @NonNull
    public RatingStore getRatingStore() {
        // Each call returns a new RatingItemHelper, which resolves its DAOs when it is created.
        return createItemHelper();
    }

    public RatingConfigManager(@NonNull com.melvario.yomemory.v4.book.config.BookContext book) {
        super(book);
    }

    @Override
    @NonNull
    public ConfigStore<RatingConfigHolder> getConfigStore() {
        // Each call also returns a new store; the store holds no state.
        return new RatingFileStore();
    }

    @NonNull
    public RatingItemHelper createItemHelper() {
        return new RatingItemHelper();
    }

    /**
     * Returns 0 when the scheme has no attribute rating for the code, the entity lacks the
     * attribute, the value is empty, the value type is not enum, int, real or bool, or nothing
     * matches. Otherwise it returns a star from 1 to 5 taken from the item's star map. The
     * object's entity is cast to AbstractDefine, so it must be one.
     */
    public int getRatingValue(@NonNull IdentifiedHolder<?> identifiedHolder, @NonNull String code,
            @NonNull RatingConfig config) {
        AbstractDefine def = (AbstractDefine) identifiedHolder.getObject().getEntity();
        RatingConfigItem item = config.findAttr(code);
        if (item == null) return 0;
        AttributeDefinition attribute = def.findAttribute(code);
        if (attribute == null) return 0;
        String value = identifiedHolder.lookupValue(code);
        if (ObjectUtils.isEmpty(value)) return 0;
        if (ObjectUtils.equalsSafe(ValueType.ENUM, attribute.getValueType())) {
            // An enum value is stored as a URL. It must parse against this book and name an enum
            // item found in the book's root node before its code is compared with each star's
            // label.
            EnumKey enumKey = UrlUtil.parseEnumUrl(getEncryptedBook().getSequence(), value);
            if (enumKey == null) return 0;
            if (getBook().getRootNode().findEnumItem(enumKey.getClazz(), enumKey.getCode()) == null) return 0;
            // The first star whose label loosely equals the enum code gives the result.
            for (Map.Entry<Integer, String> entry : item.buildStarMap().entrySet()) {
                if (ObjectUtils.equalsLoosely(enumKey.getCode(), entry.getValue())) {
                    return entry.getKey();
                }
            }
            return 0;
        } else if (ObjectUtils.equalsSafe(ValueType.INT, attribute.getValueType())
                || ObjectUtils.equalsSafe(ValueType.REAL, attribute.getValueType())) {
            // Int values are parsed as longs and real values as doubles, each with matching bounds
            // and a comparator for the range parse.
            if (ObjectUtils.equalsSafe(ValueType.INT, attribute.getValueType())) {
                return findStar(item, value, new NumericBounds.LongBounds(), new LongOps());
            } else {
                return findStar(item, value, new NumericBounds.DoubleBounds(),
                        new DoubleOps());
            }
        } else if (ObjectUtils.equalsSafe(ValueType.BOOL, attribute.getValueType())) {
            // Highest star whose configured boolean matches the value
            boolean v = ObjectUtils.toBoolean(value, false);
            // For example, stars 1="false", 2="true", 3="true" with value "true" give 3, and a
            // value that matches no star gives 0. A value or label that is not a boolean reads as
            // false.
            int max = -1;
            for (Map.Entry<Integer, String> entry : item.buildStarMap().entrySet()) {
                if (v == ObjectUtils.toBoolean(entry.getValue(), false)) {
                    max = Math.max(max, entry.getKey());
                }
            }
            return max < 0 ? 0 : max;
        }
        return 0;
    }

    /**
     * Each star label is parsed as a Range over the same bounds, and the first range that contains
     * the value gives the star. A parsed value identical to the bounds' minimum returns 0 without
     * checking any range.
     */
    private <T extends Comparable<? super T>> int findStar(@NonNull RatingConfigItem item,
            String value,
            NumericBounds<T> bounds,
            Comparator<T> comparator) {
        T v = bounds.parse(value);
        if (bounds.getMinimum() == v) return 0;
        for (Map.Entry<Integer, String> entry : item.buildStarMap().entrySet()) {
            Range<T> range = Range.parse(entry.getValue(), bounds, comparator);
            if (range.contains(v)) return entry.getKey();
        }
        return 0;
    }

    @NonNull
    @Override
    public String getName() {
        return "RatingConfigManagerV4";
    }

    /**
     * loadByKey reads rating.json from an extracted book folder and checks its format version;
     * load and save use the book's rating path.
     */
    private class RatingFileStore implements ConfigStore<RatingConfigHolder> {
        @Nullable
        @Override
        public RatingConfigHolder loadByKey(@NonNull String extractRootPath, @NonNull BookContext book)
                throws IOException {
            // An empty or missing file means the book has no rating scheme, so null is returned;
            // JSON that parses to null is instead reported as a missing file.
            String json = BookFileUtil.readExtractedText(extractRootPath, "rating.json");
            if (ObjectUtils.isEmpty(json)) return null;
            Gson gson = new Gson();
            RatingConfigHolder configHolder = gson.fromJson(json, RatingConfigHolder.class);
            if (configHolder == null) throw new FileNotFoundException("rating.json");
            EncryptedBook encryptedBook = book.getMeta();
            if (configHolder.getFormatVersion() == null) {
                throw new UnsupportedBookFormatException(encryptedBook);
            }
            // The book must support the scheme's format. For example, a book at format 3 rejects a
            // scheme with serial number 4; equal or lower serial numbers pass.
            if (encryptedBook.getFormatVersion() < configHolder.getFormatVersion().getSerialNumber()) {
                throw new UnsupportedBookFormatException(
                        configHolder.getFormatVersion().getSerialNumber(), encryptedBook.getSequence());
            }
            return configHolder;
        }

        @Nullable
        @Override
        public RatingConfigHolder load(EncryptedBook book) {
            // Unlike loadByKey, this performs no format-version check.
            String json = TextFile.readText(BookFileUtil.getRatingPath(book));
            if (ObjectUtils.isEmpty(json)) return null;
            Gson gson = new Gson();
            return gson.fromJson(json, RatingConfigHolder.class);
        }

        /**
         * SneakyThrows lets the IOException returned by writeText escape this method, whose
         * signature declares none.
         */
        @SneakyThrows
        @Override
        public void save(@NonNull EncryptedBook book,
                @NonNull RatingConfigHolder config) {
            Gson gson = new Gson();
            String json = gson.toJson(config);
            IOException exception =
                    TextFile.writeText(BookFileUtil.getRatingPath(book), json,
                            WriteMode.OVERWRITE);
            if (exception != null) throw exception;
        }
    }

    /**
     * Implements the RatingStore contract on two DAOs: itemDao for overall and per-item ratings,
     * and ratingAttrDao for per-attribute ratings.
     */
    public class RatingItemHelper implements RatingStore {
        /**
         * Resolved once, when the helper is created, from the book's database manager.
         */
        final RatingDao itemDao =
                RatingConfigManager.this.getBook().getDbManager().getTable(RatingDao.class);
        final RatingAttrDao ratingAttrDao =
                RatingConfigManager.this.getBook().getDbManager().getTable(RatingAttrDao.class);

        @Override
        public RatingRecord createRecord(long authorGid, long bookGid, String code,
                ObjectDescriptor objectDescriptor, RatingValue ratingValue) {
            return buildItem(authorGid, bookGid, code, objectDescriptor, ratingValue);
        }

        @Nullable
        @Override
        public RatingRecord createRecordFrom(@NonNull ObjectDescriptor objectDescriptor) {
            return findRatingItem(objectDescriptor);
        }

        @NonNull
        @Override
        public Pair<RatingAttr, LinkedHashMap<String, RatingAttr>> queryRecords(
                @NonNull ObjectDescriptor objectDescriptor, @NonNull RatingRepository config) {
            return loadItemMap(objectDescriptor, (RatingConfig) config);
        }

        @Override
        public boolean removeRecord(@NonNull RatingRecord item) {
            return updateItem((RatingAttr) item);
        }

        @Override
        public boolean saveRecords(@NonNull ObjectDescriptor objectDescriptor,
                @NonNull RatingRecord ratingItem,
                @NonNull LinkedHashMap ratingItemMap) {
            return saveItems(objectDescriptor, (RatingAttr) ratingItem, ratingItemMap);
        }

        /**
         * Returns null when the object's type has no scheme or the scheme has no item for
         * ratingType; otherwise the new record takes the item's show order. findByCode throws
         * IllegalStateException when the scheme is not yet initialized.
         */
        public RatingAttr buildItem(long authorGid, long bookGid, String ratingType,
                ObjectDescriptor objectDescriptor, RatingValue ratingValue) {
            RatingRepository repository = RatingConfigManager.this
                    .getRatingByKey(objectDescriptor.getType());
            if (repository != null) {
                RatingConfigItem ratingConfigItem = (RatingConfigItem) repository.findByCode(ratingType);
                if (ratingConfigItem != null) {
                    return new RatingAttr(authorGid, bookGid, ratingType, objectDescriptor,
                            ratingValue,
                            ratingConfigItem.getShowOrder());
                }
            }
            return null;
        }

        @Nullable
        public RatingAttr findRatingItem(@NonNull ObjectDescriptor objectDescriptor) {
            return itemDao.findMainRating(objectDescriptor.getType(), objectDescriptor.getId());
        }

        @NonNull
        public Pair<RatingAttr, LinkedHashMap<String, RatingAttr>> loadItemMap(
                @NonNull ObjectDescriptor objectDescriptor,
                @NonNull RatingConfig config) {
            // A map stored through itemDao is returned as is; only when it returns null is the
            // default set built.
            Pair<RatingAttr, LinkedHashMap<String, RatingAttr>> pair =
                    itemDao.loadRatingMap(objectDescriptor);
            if (pair != null) return pair;
            // Nothing stored yet: build empty ratings for every configured item
            long authorGid =
                    RatingConfigManager.this.getBook().getDbManager().getSchema().getSequence();
            long bookGid = RatingConfigManager.this.getEncryptedBook().getSequence();
            // The overall target uses code "$" and show order 0, matching the scheme's own entry
            // set by initDefault.
            RatingAttr target =
                    new RatingAttr(authorGid, bookGid, RatingConfig.OVERALL_MARK, objectDescriptor,
                            new RatingValue(), 0);
            LinkedHashMap<String, RatingAttr> items = new LinkedHashMap<>();
            int itemCount = config.getItemCount();
            // Indexes run from 0 to getItemCount minus 1, so findItemByOrder stays in range and
            // the LinkedHashMap follows display order; getCode throws when the scheme is not yet
            // initialized.
            for (int i = 0; i < itemCount; i++) {
                RatingConfigItem ratingConfigItem = config.findItemByOrder(i);
                RatingAttr ratingItem = new RatingAttr(authorGid, bookGid, ratingConfigItem.getCode(),
                        objectDescriptor, new RatingValue(), ratingConfigItem.getShowOrder());
                items.put(ratingConfigItem.getCode(), ratingItem);
            }
            return new Pair<>(target, items);
        }

        /**
         * Saves the record with show order 0; removeRecord also goes through here.
         */
        public boolean updateItem(@NonNull RatingAttr ratingItem) {
            return itemDao.saveRating(ratingItem, 0);
        }

        /**
         * Saves, in one transaction, every entry whose rating code is an item of the object's
         * scheme, using that item's show order, and skips codes the scheme lacks. Returns false
         * without opening a transaction when the type has no scheme, and true only when every save
         * succeeds.
         */
        public boolean saveItems(@NonNull ObjectDescriptor objectDescriptor,
                @NonNull RatingAttr ratingItem,
                @NonNull LinkedHashMap<String, RatingAttr> ratingItemMap) {
            BookDbManager db = RatingConfigManager.this.getBook().getDbManagerV4();
            RatingConfig config = RatingConfigManager.this.getRatingByKey(objectDescriptor.getType());
            if (config == null) return false;
            db.startTransaction();
            boolean dirty = false;
            // Any failed save or exception leaves the transaction unmarked
            try {
                for (RatingAttr ri : ratingItemMap.values()) {
                    RatingConfigItem ratingConfigItem = config.findItem(ri.getRatingCode());
                    if (ratingConfigItem == null) continue;
                    if (!itemDao.saveRating(ri, ratingConfigItem.getShowOrder())) return false;
                }
                db.markTransactionSuccessful();
                // dirty is set only after markTransactionSuccessful, so it is true only when the
                // loop has finished.
                dirty = true;
            } catch (Exception e) {
                return false;
            } finally {
                db.endTransaction();
            }
            return dirty;
        }

        @Override
        public boolean deleteRecords(@NonNull ObjectDescriptor objectDescriptor) {
            return itemDao.deleteRating(objectDescriptor.getType(), objectDescriptor.getId());
        }

        /**
         * Builds the attribute ratings shown for an object. When the scheme configures no
         * attributes, the stored rows are returned as found. Otherwise one entry is produced for
         * each configured attribute, in declaration order, with the star recomputed from the
         * attribute's current value. Stored rows for attributes outside the scheme are dropped.
         */
        @NonNull
        public LinkedHashMap<String, RatingAttr> loadItems(@NonNull IdentifiedHolder idHolder,
                @NonNull RatingConfig config) {
            Map<String, RatingAttr> idxMap =
                    ratingAttrDao.getAttrMap(idHolder.getIdentifyPlug());
            // getAttrMap returns null for a type that is neither a class nor an addon, and that
            // case is treated as having no stored rows.
            if (idxMap == null) {
                idxMap = new HashMap<>();
            }
            LinkedHashMap<String, RatingAttr> itemMap = new LinkedHashMap<>();
            LinkedHashMap<String, RatingConfigItem> attrs = config.getAttrs();
            if (CollectionUtils.isEmpty(attrs)) {
                itemMap.putAll(idxMap);
            } else {
                // New records are stamped with the current session author and this book's
                // sequence.
                long authorGid = AuthorSession.getInstance().getAuthor().getSequence();
                long bookGid =
                        RatingConfigManager.this.getBook().getBook().getSequence();
                for (Map.Entry<String, RatingConfigItem> e : attrs.entrySet()) {
                    String attr = e.getKey();
                    // Removing rather than reading means each stored row is used at most once.
                    RatingAttr ratingItem = idxMap.remove(attr);
                    int star = getRatingValue(idHolder, attr, config);
                    if (ratingItem == null) {
                        // An attribute with no stored row gets an in-memory record carrying the
                        // derived star and an empty comment; it is not saved here.
                        ratingItem = new RatingAttr(authorGid, bookGid, attr,
                                RatingConfig.OVERALL_MARK, Entity.DEFAULT_ID, ObjectKey.ZERO_ID,
                                idHolder.getIdentifyPlug(), new RatingValue(star, ""),
                                e.getValue().getShowOrder());
                    } else {
                        // Keep the stored star in sync with the attribute value
                        if (ratingItem.getRatingValue().getScore() != star
                                && RatingConfigManager.this.getBook().isEncrypted()) {
                            // Only encrypted books write the new star back; for other books the
                            // stored score is returned unchanged.
                            ratingItem.getRatingValue().setScore(star);
                            saveItem(idHolder, attr, ratingItem);
                        }
                    }
                    itemMap.put(attr, ratingItem);
                }
            }
            return itemMap;
        }

        /**
         * Saves the attribute rating under rating type "$". The show order comes from the scheme's
         * attribute entry when one exists and is 0 otherwise.
         */
        public boolean saveItem(@NonNull IdentifiedHolder idHolder, String code,
                RatingAttr ratingItem) {
            int order = 0;
            RatingConfig config =
                    RatingConfigManager.this.getRatingByKey(idHolder.getIdentifyPlug().getType());
            if (config != null) {
                RatingConfigItem configItem = config.findAttr(code);
                if (configItem != null) {
                    order = configItem.getShowOrder();
                }
            }
            return ratingAttrDao.saveAttr(idHolder.getObject(), code,
                    RatingConfig.OVERALL_MARK,
                    ratingItem.getRatingValue(), order);
        }

        @NonNull
        @Override
        public String getTypeName() {
            return RatingConfig.OVERALL_MARK;
        }
    }
}
