/*
 * Keeps, for each store, one registry of runtime classes, enum types and addons, cached statically
 * by the store's meta sequence. Enum types are pushed in through accept, which must run once
 * before findEnum or findEnumItem, or they throw. Addons load lazily on first use: three built-in
 * addons always, table-defined addons from level 3, and bound and index addons from level 4.
 * createClass builds a YoClass from raw parts and joins each addon with its stored JSON config,
 * while YoClass.create builds one from a ClassDefine through findAddonByCode. Classes and enums
 * are guarded by a read-write lock, and addon loading runs under the object's monitor.
 */
package org.melvario.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.melvario.db.TableException;
import org.melvario.dynamic.AddonConfigTableManager;
import org.melvario.dynamic.AddonTableManager;
import org.melvario.dynamic.ClassDatabase;
import org.melvario.location.PositionAddon;
import org.melvario.addon.AddonDefine;
import org.melvario.addon.AddonException;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.BoundAddon;
import org.melvario.addon.DefinedAddon;
import org.melvario.addon.NameAddon;
import org.melvario.addon.SimpleAddon;
import org.melvario.addon.TimeAddon;
import org.melvario.util.CollectionUtils;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * YoClassManager<br>
 */
public class ClassManager implements Consumer<Map<String, EnumDefine>> {

    /**
     * Static cache of managers keyed by a Synonyms built from the store's meta sequence, so it is
     * shared by every store in the process.
     */
    private static final KeyAliasMap<ClassManager> instances = new KeyAliasMap<>(false);

    /**
     * Gates addon loading (3 and up adds table-defined addons, 4 and up adds bound and index
     * addons) and is handed to each YoClass, which drops the location attributes when it is 2 or
     * less.
     */
    private final int level;
    /**
     * Registered classes, keyed by Synonyms of code and name; every read and write goes through
     * the read-write lock.
     */
    private final KeyAliasMap<YoClass> classes;
    /**
     * Enum types keyed by code; accept replaces the whole content.
     */
    private final Map<String, EnumClass> enums;
    /**
     * Registered addons; this is filled by initAddons and cleared again by reset.
     */
    private final KeyAliasMap<BaseAddon> addons;
    @NonNull
    private ClassDatabase<?, ?> store;

    /**
     * Stays true until accept first runs, and while it is true the enum lookups throw; reset
     * clears the enums but does not set it back, so after a reset those lookups return null
     * instead.
     */
    private boolean uninitialized = true;
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Set by initAddons and cleared by reset, so the next addon access after a reset reloads
     * everything.
     */
    private boolean loaded = false;

    private ClassManager(final int level, @NonNull final ClassDatabase<?, ?> store) {
        this.level = level;
        this.classes = new KeyAliasMap<>(true);
        this.addons = new KeyAliasMap<>(true);
        this.enums = new HashMap<>();
        this.store = store;
    }

    @NonNull
    public static synchronized ClassManager getInstance(final int level, @NonNull final ClassDatabase<?, ?> store) {
        // The cached manager is replaced when it was built for a different store object (identity
        // comparison) under the same sequence; the level is not compared, so a call with a new
        // level for an existing store returns the manager built with the old level.
        final Synonyms key = new Synonyms(Long.valueOf(store.getMeta().getSequence()));
        ClassManager instance = instances.get(key);
        if (null == instance || instance.store != store) {
            instance = new ClassManager(level, store);
            instances.put(key, instance);
        }
        return instance;
    }

    @Override
    public void accept(@Nullable final Map<String, EnumDefine> newEnums) {
        // The map is cleared and refilled under the write lock, so enum readers never see it half
        // built.
        this.lock.writeLock().lock();
        try {
            this.enums.clear();
            // The manager counts as initialized even for a null or empty map, so lookups then
            // return null rather than throwing.
            this.uninitialized = false;
            if (CollectionUtils.isEmpty(newEnums)) {
                return;
            }

            for (final Map.Entry<String, EnumDefine> en : newEnums.entrySet()) {
                final EnumDefine define = en.getValue();
                // The map key is handed to the define before conversion; fromDefine then reads the
                // code back from the define, and the result is stored under the EnumClass code.
                define.accept(en.getKey());
                final EnumClass clazz = EnumClass.fromDefine(define);
                this.enums.put(clazz.getCode(), clazz);
            }
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Returns early only when addons are already loaded and useCache is false. Passing true forces
     * a reload. This method runs under the manager's monitor, not the read-write lock.
     */
    public synchronized void initAddons(final boolean useCache) {
        if (this.loaded && !useCache) {
            return;
        }
        // This is set before any addon is registered, so if a table read below throws, later
        // initAddons(false) calls return early with whatever had been registered by then.
        this.loaded = true;
        this.addons.clear();

        //load ClassManager's addons
        final long version = this.store.getMeta().getSequence();
        this.registerAddon(new PositionAddon(this, version));
        this.registerAddon(new NameAddon(this, version));
        this.registerAddon(new TimeAddon(this, version));
        // Each row of the addon table is cast to DefinedAddon, so a row of any other type makes
        // loading throw ClassCastException.
        if (this.level >= 3) {
            //noinspection unchecked
            final AddonTableManager atm = this.store.getTable(AddonTableManager.class);
            for (final Object addon : atm.listAll()) {
                this.registerAddon((DefinedAddon) addon);
            }
        }

        if (this.level >= 4) {
            this.registerAddon(new BoundAddon(this, version));

            // A null or empty index array adds nothing.
            final SimpleAddon[] indexes = this.store.getIndexes();
            if (!CollectionUtils.isEmpty(indexes)) {
                for (final SimpleAddon index : indexes) {
                    this.registerAddon(index);
                }
            }
        }
    }

    public int getLevel() {
        return this.level;
    }

    private void registerAddon(@NonNull final BaseAddon addon) {
        // The key is derived from the addon itself, and this put goes straight to the map without
        // the read-write lock.
        this.addons.put(new Synonyms(addon), addon);
    }

    @Nullable
    public BaseAddon findAddonByCode(final String code) {
        // The first lookup triggers addon loading; later lookups see the map as it stands.
        this.initAddons(false);
        return this.addons.get(code);
    }

    @NonNull
    private List<BaseAddon> loadAddons(@NonNull final String clazz, @NonNull final String[] addonCodes) {
        // Addons are ensured before any lookup. For each requested code the registered addon is
        // found, its raw JSON config is read from the config table for this class and code, and
        // the config is bound with withConfig. For example, codes {"name","x"} with "x"
        // unregistered yield a list of one configured name addon. AddonException passes through
        // unchanged; any other failure, including a JSON syntax error, is logged where it applies
        // and wrapped in a RuntimeException that names the class.
        this.initAddons(false);

        final Gson gson = new Gson();
        final List<BaseAddon> configured = new ArrayList<>();
        AddonConfigTableManager cfgTable = null;
        try {
            //noinspection unchecked
            cfgTable = this.store.getTable(AddonConfigTableManager.class);
        } catch (TableException e) {
            // A store without the config table is not an error: cfgTable stays null and every
            // addon below gets a null config.
            LogUtil.debug("YoClassManager", "load ability config table failed, maybe old format?", null);
        }
        try {
            for (final String addonCode : addonCodes) {
                final BaseAddon src = this.addons.get(addonCode);
                // An unknown code is skipped with a debug log rather than failing, unlike
                // YoClass.create, which throws for an unknown code.
                if (null == src) {
                    LogUtil.debug("YoClassManager", "addon not exists: " + addonCode, null);
                    continue;
                }

                //noinspection ConstantConditions
                final String raw = null == cfgTable
                        ? null : cfgTable.queryConfig(clazz, addonCode);
                // When no config text is stored, the addon is still attached, with a null config.
                if (ObjectUtils.isEmpty(raw)) {
                    configured.add(src.withConfig((AddonDefine) null));
                    continue;
                }

                final AddonDefine config;
                try {
                    config = gson.fromJson(raw, AddonDefine.class);
                    // The parsed config is tagged with the addon code before it is bound, the same
                    // way accept tags each enum define with its map key.
                    config.accept(addonCode);
                    final BaseAddon dst = src.withConfig(config);
                    configured.add(dst);
                } catch (JsonSyntaxException e) {
                    LogUtil.error("YoClassManager", "parse config failed, clazz=" + clazz + ", addon=" + addonCode + ", config=" + raw, e);
                    // The rethrown JsonSyntaxException is not an AddonException, so the outer
                    // catch wraps it in a RuntimeException.
                    throw e;
                }
            }
        } catch (AddonException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("load addon config table failed, type=" + clazz, e);
        }

        return configured;
    }

    @NonNull
    public synchronized YoClass registerClass(@NonNull final YoClass define) {
        // The key pairs the code with the resolved display name; the monitor serializes
        // registrations, and the write lock keeps lock-based readers out while the map changes.
        final Synonyms key = new Synonyms(define.getCode(), DrawableFactory.resolve(define.getNameDesc()));
        this.lock.writeLock().lock();
        try {
            this.classes.put(key, define);
        } finally {
            this.lock.writeLock().unlock();
        }
        return define;
    }

    @NonNull
    public synchronized BaseAddon registerAddonDefinition(@NonNull final BaseAddon definition) {
        // Addons are loaded first; if loading ran later, its clear() would drop this definition,
        // and a later initAddons(true) still does.
        this.initAddons(false);
        final Synonyms addonKey = new Synonyms(definition.getCode(), DrawableFactory.resolve(definition.getNameDesc()));
        this.addons.put(addonKey, definition);
        return definition;
    }

    @NonNull
    public synchronized YoClass createClass(
            final long version, @NonNull final String code, @NonNull final String name,
            final String desc, final long gid, final long id,
            @NonNull final String[] addonCodes, @NonNull final List<AttributeDefinition> attributes) {
        // Unlike registerClass, the key here uses the raw name and does not resolve it.
        final Synonyms key = new Synonyms(code, name);
        this.lock.writeLock().lock();
        try {
            // Get-or-create under the write lock: an existing class with this key is returned
            // unchanged, and the version, addons and attributes passed in are ignored; loadAddons
            // runs only for a new class, while the lock is still held.
            YoClass snapshot = this.classes.get(key);
            if (null == snapshot) {
                snapshot = new YoClass(this.getLevel(), version, code, name, desc, gid, id,
                        this.loadAddons(code, addonCodes), attributes);
                this.classes.put(key, snapshot);
            }
            return snapshot;
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public List<YoClass> getClasses() {
        this.lock.readLock().lock();
        try {
            // Returns a copy made under the read lock, so callers can iterate it while other
            // threads change the registry.
            return new ArrayList<>(this.classes.values());
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public List<BaseAddon> getAddonList() {
        this.initAddons(false);
        // Returns a copy of the addon values; this read is not under the read-write lock.
        return new ArrayList<>(this.addons.values());
    }

    public List<YoClass> findClassesWithAddon(@NonNull final String code) {
        this.lock.readLock().lock();
        try {
            final List<YoClass> clazzes = new ArrayList<>();
            for (final YoClass def : this.classes.values()) {
                // findAddon compares codes loosely (ObjectUtils.equalsLoosely), so a class matches
                // as long as any one of its addons matches the code.
                final BaseAddon addon = def.findAddon(code);
                if (null == addon) {
                    continue;
                }
                clazzes.add(def);
            }
            return clazzes;
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Nullable
    public YoClass findClass(@NonNull final String... codes) {
        this.lock.readLock().lock();
        try {
            // The whole codes array goes to the map as a single element of an Object[], not spread
            // out as separate arguments.
            return this.classes.get(new Object[]{codes});
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Nullable
    public EnumClass findEnum(@NonNull final String code) {
        this.lock.readLock().lock();
        try {
            // Throws until accept has run at least once.
            if (this.uninitialized) {
                throw new IllegalStateException("YoClassManager is not initialized");
            }
            return this.enums.get(code);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    @Nullable
    public EnumItem findEnumItem(@NonNull final String code, final String item) {
        this.lock.readLock().lock();
        try {
            if (this.uninitialized) {
                throw new IllegalStateException("YoClassManager is not initialized");
            }

            final EnumClass clazz = this.enums.get(code);
            // An unknown enum code gives null; an unknown item code also gives null, from getItem.
            if (null == clazz) {
                return null;
            }

            return clazz.getItem(item);
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public void removeClass(@NonNull final String code) {
        this.lock.writeLock().lock();
        try {
            // Removal is by code alone, although classes were stored under a code-and-name key.
            this.classes.remove(code);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public void reset() {
        this.lock.writeLock().lock();
        try {
            // The store and level are kept; clearing loaded makes the next addon access reload,
            // and the enums stay empty until accept runs again.
            this.loaded = false;
            this.addons.clear();
            this.classes.clear();
            this.enums.clear();
        } finally {
            this.lock.writeLock().unlock();
        }
    }

}
