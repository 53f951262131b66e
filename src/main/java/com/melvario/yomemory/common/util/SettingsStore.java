/*
 * Typed access to settings stored in the AppConfigManager table, grouped by a scope and id pair:
 * one shared app scope, one per book and one per tangram id. Each factory returns a fresh
 * SettingsAccessor for its StoreKey. A Pref names an entry by key and name, turns the stored
 * string into a typed value, and formats values back into strings for writing.
 */
package com.melvario.yomemory.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.database.AppConfigManager;
import com.melvario.yomemory.common.database.AuthorDatabaseManager;

import org.melvario.model.EnumLookup;
import org.melvario.model.TypeDescriptor;
import org.melvario.util.ObjectUtils;

public class SettingsStore {

    @NonNull
    public synchronized static SettingsAccessor getAppSettings() {
        // Every call builds a new accessor for the fixed scope "app" and id "COMMON".
        return new SettingsAccessor(new StoreKey("app", "COMMON"));
    }

    @NonNull
    public synchronized static SettingsAccessor getBookSettings(long bookId) {
        // The book id becomes its decimal string through StoreKey, e.g. 42 gives id "42".
        return new SettingsAccessor(new StoreKey("book", bookId));
    }

    @NonNull
    public static SettingsAccessor getTangramSettings(@NonNull SettingsStore.TangramId tangramId) {
        return new SettingsAccessor(new SettingsStore.StoreKey("tangram", tangramId.id));
    }

    public static class SettingsAccessor {
        @NonNull
        final StoreKey key;

        private SettingsAccessor(@NonNull StoreKey key) {
            this.key = key;
        }

        public <V> V get(@NonNull Pref<V> pref) {
            // The stored value is read with a null fallback and cast to String, and the Pref's
            // parse then decides how to fall back to its default.
            return pref.parse((String) AuthorDatabaseManager.getInstance()
                    .getTable(AppConfigManager.class).getValue(key.scope, key.id, pref.key, pref.name, null));
        }

        public <V> void set(@NonNull Pref<V> pref, @NonNull V value) {
            // Values are always written in the Pref's string form, the same form parse reads back.
            AuthorDatabaseManager.getInstance()
                    .getTable(AppConfigManager.class).setValue(key.scope, key.id, pref.key, pref.name, pref.format(value));
        }
    }

    public static class StoreKey {
        public final String scope;
        public final String id;

        public StoreKey(@NonNull String scope, @NonNull Object id) {
            this.scope = scope;
            // String.valueOf accepts any id; a null id becomes the text "null".
            this.id = String.valueOf(id);
        }
    }

    public static class TangramId {
        final String id;

        public TangramId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static abstract class Pref<V> {
        public final String key;
        public final String name;
        public final V defaultValue;

        public Pref(String key, String name, V defaultValue) {
            this.key = key;
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Nullable
        public abstract V parse(@Nullable String value);

        public abstract String format(@NonNull V value);

        public static final class StringPref extends Pref<String> {
            public StringPref(@NonNull String key, @NonNull String name, @NonNull String defaultValue) {
                super(key, name, defaultValue);
            }

            @NonNull
            @Override
            public String parse(@Nullable String value) {
                // An empty stored string counts as missing, so with a non-empty default a
                // StringPref never reads back "".
                return ObjectUtils.isEmpty(value) ? defaultValue : value;
            }

            @Override
            public String format(@NonNull String value) {
                return value;
            }
        }

        public static final class IntPref extends Pref<Integer> {
            public IntPref(@NonNull String key, @NonNull String name, @NonNull Integer defaultValue) {
                super(key, name, defaultValue);
            }

            @NonNull
            @Override
            public Integer parse(@Nullable String value) {
                // The long from toLong is narrowed to int, so a stored value beyond int range
                // keeps only its low 32 bits, e.g. 4294967297 reads as 1.
                return (int) ObjectUtils.toLong(value, defaultValue.intValue());
            }

            @Override
            public String format(@NonNull Integer value) {
                return String.valueOf(value);
            }
        }

        public static final class BooleanPref extends Pref<Boolean> {
            public BooleanPref(@NonNull String key, @NonNull String name, @NonNull Boolean defaultValue) {
                super(key, name, defaultValue);
            }

            @NonNull
            @Override
            public Boolean parse(@Nullable String value) {
                return ObjectUtils.toBoolean(value, defaultValue.booleanValue());
            }

            @Override
            public String format(@NonNull Boolean value) {
                return String.valueOf(value);
            }
        }

        public static final class EnumPref<V extends Enum & TypeDescriptor> extends Pref<V> {
            public EnumPref(@NonNull String key, @NonNull String name, @NonNull V defaultValue) {
                super(key, name, defaultValue);
            }

            public final V parse(@Nullable String value) {
                // format stores getCode, so the stored text is the code that parseEnum receives,
                // with defaultValue passed as the fallback.
                return EnumLookup.parseEnum(value, defaultValue);
            }

            public final String format(@NonNull V value) {
                return value.getCode();
            }
        }
    }
}
