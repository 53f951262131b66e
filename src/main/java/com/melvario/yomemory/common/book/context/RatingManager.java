/*
 * Keeps one book's rating configuration in memory and syncs it with storage. loadConfig replaces
 * the in-memory config from the subclass's ConfigStore, saveConfig writes it back,
 * loadRatingConfig merges entries from another source, and getRatingByKey reads whatever has been
 * loaded. Every entry read in has accept called with its map key before it becomes visible. Until
 * a load succeeds the config is null, so lookups return null and saveConfig does nothing.
 * RatingStore declares record persistence for subclasses; this class only exposes it.
 */
package com.melvario.yomemory.common.book.context;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.rating.RatingRepository;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.rating.RatingValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.melvario.model.ObjectDescriptor;
import org.melvario.model.Pair;
import org.melvario.mvc.Named;
import org.melvario.util.LogUtil;

public abstract class RatingManager<B extends BookAccessor,
        CO extends RatingRepository<?>,
        C extends RatingConfig<CO>,
        R extends RatingRecord>
        extends BookHolder<B> implements Named {

    @NonNull
    private final EncryptedBook encryptedBook;
    @Nullable
    private C config;

    protected RatingManager(@NonNull final B book) {
        super(book);
        // The encrypted book is captured once here, and every later load and save targets it.
        this.encryptedBook = book.getBook();
    }

    @NonNull
    public abstract ConfigStore<C> getConfigStore();

    @NonNull
    public abstract RatingStore<CO, R> getRatingStore();

    @NonNull
    public EncryptedBook getEncryptedBook() {
        return encryptedBook;
    }


    @Nullable
    public C loadConfig() throws IOException {
        // Overwrites any earlier config, including entries merged by loadRatingConfig; a null load
        // clears it too.
        this.config = this.getConfigStore().load(this.encryptedBook);
        if (this.config != null) {
            for (Map.Entry<String, CO> entry : this.config.getRating().entrySet()) {
                final String ratingKey = entry.getKey();
                final CO value = entry.getValue();
                // Each entry is given its own map key before the config is returned.
                value.accept(ratingKey);
            }
            return this.config;
        }
        return null;
    }

    public void saveConfig() {
        if (this.config == null) return;
        this.getConfigStore().save(this.encryptedBook, this.config);
    }


    public CO getRatingByKey(@NonNull String key) {
        // Returns null before any load and for unknown keys.
        if (this.config == null) return null;
        return this.config.getRating().get(key);
    }


    public final boolean loadRatingConfig(@NonNull String sourcePath, @NonNull BookContext book) throws IOException {
        final C ratingConfig = this.getConfigStore().loadByKey(sourcePath, book);
        // A source with no rating config counts as success, not failure.
        if (ratingConfig == null) return true;
        final Map<String, CO> rating = ratingConfig.getRating();
        final Map<String, CO> addingRatingMap = new HashMap<>();
        // Entries go into a separate map first, so if accept throws partway through, nothing is
        // merged and false is returned.
        try {
            for (final Map.Entry<String, CO> ratingEntry : rating.entrySet()) {
                final String ratingKey = ratingEntry.getKey();
                final CO value = ratingEntry.getValue();
                value.accept(ratingKey);
                addingRatingMap.put(ratingKey, value);
            }
        } catch (final Exception e) {
            LogUtil.error(getName(), "load template rating config failed", e);
            return false;
        }
        // The first load adopts the whole loaded object; later loads add its entries, with
        // incoming keys replacing existing ones of the same name.
        if (this.config == null) this.config = ratingConfig;
        else this.config.getRating().putAll(addingRatingMap);
        return true;
    }

    //========================Define========================

    public interface ConfigStore<C> extends BookLoader<C> {
    }

    /**
     * Persistence contract for rating records of one target object: queryRecords returns a record
     * paired with an ordered map of records, and saveRecords takes the same shape back.
     */
    public interface RatingStore<CO extends RatingRepository<?>, R extends RatingRecord> {
        @NonNull
        Pair<R, LinkedHashMap<String, R>> queryRecords(@NonNull ObjectDescriptor targetObject, @NonNull CO config);

        boolean saveRecords(@NonNull ObjectDescriptor targetObject, @NonNull R repository,
                            @NonNull LinkedHashMap<String, R> records);

        @NonNull
        String getTypeName();

        boolean removeRecord(@NonNull R r);

        boolean deleteRecords(@NonNull ObjectDescriptor targetObject);

        R createRecordFrom(@NonNull ObjectDescriptor targetObject);

        R createRecord(long repositoryId, long repositoryGroupId, String repositoryKey, ObjectDescriptor targetObject,
                       RatingValue ratingValue);
    }
}
