/*
 * Loads dynamic class definitions from the class-define table and caches each one as a ClassEntry
 * (class, column layout and query object) in a map reachable by both code and name. upgradeClass
 * registers a class with the ClassManager, then either updates the existing definition row and
 * migrates its object table or inserts a new row and creates the table; if that fails, it removes
 * the class again from the cache and the manager. Rows become YoClass instances through
 * ClassCursorMapper, which also reads each class's attributes from AttrTableManager. accept must
 * run before query, because it builds the Searcher.
 */
package org.melvario.dynamic;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ClosedDatabaseException;
import org.melvario.db.CursorReader;
import org.melvario.db.DatabaseException;
import org.melvario.db.DatabaseManager;
import org.melvario.db.ObjectDao;
import org.melvario.db.SqliteHelper;
import org.melvario.db.TableCallbacks;
import org.melvario.db.TableDefinition;
import org.melvario.db.TableNames;
import org.melvario.a.query.Condition;
import org.melvario.a.query.SelectBase;
import org.melvario.db.TableManager;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassDefine;
import org.melvario.model.ClassManager;
import org.melvario.model.MutableObject;
import org.melvario.model.Synonyms;
import org.melvario.model.YoClass;
import org.melvario.addon.AddonDefine;
import org.melvario.util.KeyAliasMap;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

/**
 * Manages the dynamic class definitions and their tables.
 *
 */
public class ClassTableManager extends DynamicQueryBase<ClassDefineTable, YoClass> implements TableCallbacks {

    /**
     * Entries are stored under Synonyms keys, so a get by class code or by class name finds the
     * same entry; ClassDatabase.refresh reads this map through getEntries.
     */
    final KeyAliasMap<ClassEntry> entries = new KeyAliasMap<>(false);
    /**
     * Null until accept has run.
     */
    private Searcher searcher;

    @Override
    @NonNull
    protected CursorReader.ListReader getQuery() {
        // A new mapper is built for each query.
        return newMapper();
    }

    public ClassTableManager() {
        super(ClassDefineTable.INSTANCE);
    }

    @Override
    public void accept(@NonNull DatabaseManager database) {
        super.accept(database);
        // The cast requires the database to be a ClassDatabase, otherwise a ClassCastException is
        // thrown.
        this.searcher = new Searcher((ClassDatabase) database, this);
    }

    @NonNull
    protected ClassCursorMapper newMapper() {
        ClassDatabase<?, ?> db = getDatabase();
        return new ClassCursorMapper(db);
    }

    @NonNull
    public Map<YoClass, DynamicTable> getClassMap() {
        // Returns a fresh copy, so changes to the returned map do not touch the cached entries.
        Map<YoClass, DynamicTable> map = new HashMap<>();
        for (ClassEntry e : entries.values()) {
            map.put(e.getClazz(), e.getInfo());
        }
        return map;
    }

    KeyAliasMap<ClassEntry> getEntries() {
        return entries;
    }


    /**
     * load dynamic classes
     */
    public void loadDynamicClasses() {
        // Every column of the class-define table is selected so that ClassCursorMapper finds each
        // column it reads.
        SelectBase.TableSelect select = new SelectBase.TableSelect(ClassDefineTable.INSTANCE)
                .addColumns(ClassDefineTable.INSTANCE.getColumns().toArray(new org.melvario.db.ColumnDef[0]));

        // execute query
        List<YoClass> list;
        try {
            // Any failure is logged and rethrown as a DatabaseException that wraps the cause.
            list = query(select, getQuery());
        } catch (Exception e) {
            String error = "query dynamic class data failed";

            LogUtil.warn("YoClassTableManager", error, e);
            throw new DatabaseException(error, e);
        }

        // load to instances.
        for (YoClass c : list) {
            // getClassInfo with forceReload already stores an entry; the put below replaces it
            // with a new entry that shares the same DynamicTable but has its own
            // DynamicObjectQuery.
            DynamicTable info = getClassInfo(c, true);

            DynamicObjectQuery table = new DynamicObjectQuery(getDatabase(), c, info);
            entries.put(new Synonyms(c), new ClassEntry(c, info, table));
        }
    }

    /**
     * @return list all dynamic classes, loading them first if none are known
     */
    public List<YoClass> getDynamicClasses() {
        ClassManager classManager = getDatabase().getClassManager();

        // An empty class list triggers a load from the table, and the returned list is then read
        // from the ClassManager again.
        if (classManager.getClasses().isEmpty()) {
            loadDynamicClasses();
        }

        return classManager.getClasses();
    }

    /**
     * @param gid         dynamic class id
     * @param classDefine dynamic class define
     * @return dynamic class
     */
    public YoClass upgradeClass(long gid, @NonNull ClassDefine classDefine) {
        ClassDatabase<?, ?> db = getDatabase();
        ClassManager manager = db.getClassManager();
        String oldCode = classDefine.getCode();
        String oldName = classDefine.getName();
        // The old entry is looked up before the new class is built, so it still reflects the
        // previous definition, whether cached or read from the table.
        ClassEntry entryOld = findEntry(oldCode);

        //create new class instance according the define
        YoClass clazz = YoClass.create(manager, gid, classDefine);

        //store dynamic class
        manager.registerClass(clazz);

        try {
            // Whether a definition row with this code exists decides between the update path and
            // the insert path.
            if (getExists().hasRowWith(ClassDefineTable.clazzCode, oldCode)) {
                //modify dynamic class
                if (entryOld == null) {
                    // A stored row with no loadable entry ends the upgrade with null before any
                    // table is written.
                    return null;
                }
                // The new class takes over the stored sequence and id, so it keeps the identity of
                // the existing row.
                clazz.getIdentifyPlug().setGid(entryOld.clazz.getIdentifyPlug().getSequence());
                clazz.getIdentifyPlug().setId(entryOld.clazz.getIdentifyPlug().getId());

                updateClass(clazz, classDefine);
                // The layout is rebuilt from the new definition and then the object table is
                // migrated from the old layout to it.
                DynamicTable info = getClassInfo(clazz, true);
                // migrate table layout
                TableNames.migrateTable(db, entryOld.info, info);
            } else {
                //create dynamic class
                insertClass(clazz, classDefine);
                // A new class gets its object table built from the freshly computed layout.
                db.createTableIfMissing(getClassInfo(clazz, true));
            }
            return clazz;
        } catch (Exception e) {
            // Any failure is logged and not rethrown: the entry is dropped from the cache, the
            // class is removed from the manager by old code and by old name, and null is returned.
            LogUtil.error("YoClassTableManager", "upgradeDefine clazz failed", e);
            //remove from cache
            YoClass y = clazz;
            entries.remove(new Synonyms(y));
            //remove from manager
            manager.removeClass(oldCode);
            manager.removeClass(oldName);
        }

        return null;
    }

    private void updateClass(@NonNull YoClass clazz, @NonNull ClassDefine define) {
        ClassDatabase<?, ?> db = getDatabase();
        AttrTableManager attrTable = db.getTable(AttrTableManager.class);
        AddonConfigTableManager configTable = db.getTable(AddonConfigTableManager.class);

        // Replaces the attribute rows, rewrites the ability column and saves addon config in one
        // transaction; any step that fails throws, so endTransaction runs without the success
        // mark.
        db.startTransaction();
        try {
            // The attributes are deleted first and then inserted again, so a failed insert leaves
            // nothing committed.
            if (!attrTable.deleteAttributes(clazz.getCode())) {
                throw new DatabaseException("update dynamic class's attributes failed: clazz=" +
                        clazz.getCode(), null);
            }
            if (!attrTable.insertAttributes(clazz.getAllAttributes())) {
                throw new DatabaseException("update dynamic class's attributes failed: clazz=" +
                        clazz.getCode(), null);
            }

            Map fieldValues = new HashMap<>();
            // Addon codes are joined with commas, for example a and b become "a,b", which
            // ClassCursorMapper splits again when reading.
            fieldValues.put(ClassDefineTable.clazzAbility, ObjectUtils.Joiner.join(",", define.getAddonCodes()));

            try {
                TableManager.Updater updater = new TableManager.Updater();
                long ret = updater.update(db, ClassDefineTable.INSTANCE,
                        fieldValues, 3,
                        new Condition(ClassDefineTable.clazzCode, clazz.getCode()));
                // Zero updated rows means no definition row matched the code and is treated as a
                // failure.
                if (ret <= 0) {
                    throw new RuntimeException();
                }
            } catch (Throwable t) {
                // Any failure of the update is reported as a DatabaseException carrying the class
                // code and addon codes.
                throw new DatabaseException("update dynamic abilities failed: clazz=" +
                        clazz.getCode() +
                        ", abilities=" + define.getAddonCodes(), null);
            }

            Map<String, AddonDefine> abilities = define.getAbilityConfig();
            // A null ability config skips the save; a save that returns false aborts the
            // transaction.
            if (abilities != null && !configTable.saveConfig(clazz.getCode(), abilities)) {
                throw new DatabaseException("create dynamic class's addon failed: clazz=" +
                        clazz.getCode(), null);
            }

            // Reached only when every step above succeeded, so only then does endTransaction
            // commit.
            db.markTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.error("YoClassTableManager", "update clazz failed", e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    private void insertClass(YoClass clazz, ClassDefine define) {
        String code = define.getCode();
        String name = define.getName();
        String desc = define.getDesc();
        SqliteHelper<?> db = getDatabase();
        // The definition row, its attributes and its addon config are written in one transaction
        // that commits only when marked successful.
        db.startTransaction();

        try {
            Map fieldValues = new HashMap<>();
            fieldValues.put(ClassDefineTable.clazzCode, code);
            fieldValues.put(ClassDefineTable.clazzName, name);
            fieldValues.put(ClassDefineTable.clazzDesc, desc);
            fieldValues.put(ClassDefineTable.clazzAbility, ObjectUtils.Joiner.join(",", define.getAddonCodes()));

            long ret = new ObjectDao().insert(this, (MutableObject.MutableObjectHolder) clazz, fieldValues);
            // An insert result of zero or less counts as failure and aborts the transaction.
            if (ret <= 0) {
                throw new DatabaseException("create dynamic class failed: clazz=" +
                        name, null);
            }

            AttrTableManager attrTable = db.getTable(AttrTableManager.class);
            if (!attrTable.insertAttributes(clazz.getAllAttributes())) {
                throw new DatabaseException("create dynamic class's attributes failed: clazz=" +
                        name, null);
            }

            Map<String, AddonDefine> addonDefines = define.getAbilityConfig();
            if (addonDefines != null && !db.getTable(AddonConfigTableManager.class).saveConfig(code, addonDefines)) {
                throw new DatabaseException("create dynamic class's addon failed: clazz=" +
                        name, null);
            }

            db.markTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.error("YoClassTableManager", "insert clazz failed", e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @param clazzCode class code
     * @return dynamic table
     */
    public DynamicObjectQuery getTable(@NonNull String clazzCode) {
        // Resolves by code or name through findEntry; returns null for an unknown class.
        ClassEntry entry = findEntry(clazzCode);

        return entry == null ? null : entry.table;
    }

    private DynamicTable getClassInfo(@NonNull YoClass clazz, boolean forceReload) {
        ClassEntry entry = loadEntry(clazz, forceReload);
        return entry.info;
    }

    private ClassEntry findEntry(@NonNull String clazzCodeOrName) {
        // The cache is checked first, by code or by name.
        ClassEntry entry = entries.get(clazzCodeOrName);
        if (entry != null) {
            return entry;
        }

        // The table is searched only by the code column, so a name that is not cached finds
        // nothing here.
        Long id = (Long) queryValue(TableDefinition.ID_COLUMN, ClassDefineTable.clazzCode, clazzCodeOrName);
        if (id == null) {
            return null;
        }

        YoClass clazz = findById(id);
        if (clazz == null) {
            return null;
        }

        // The class read by id is cached without forcing a rebuild.
        return loadEntry(clazz, false);
    }

    private ClassEntry loadEntry(@NonNull YoClass clazz, boolean forceReload) {
        // An entry is rebuilt when none is cached under the class code or when a reload is forced.
        ClassEntry entry = entries.get(clazz.getCode());

        if (entry == null || forceReload) {
            ClassDatabase<?, ?> db = getDatabase();

            int level = db.getClassManager().getLevel();
            // The layout uses the ClassManager's current level and the table name from TableNames,
            // and gets one column per attribute of the class.
            DynamicTable info = new DynamicTable(level, TableNames.objTableName(db, clazz), clazz);
            for (AttributeDefinition define : clazz.getAttributes()) {
                info.addAttribute(db, clazz, define);
            }

            entry = new ClassEntry(clazz, info, new DynamicObjectQuery(getDatabase(), clazz, info));
            // Stored under a Synonyms key, so later lookups by code or by name both reach this
            // entry.
            entries.put(new Synonyms(clazz), entry);
        }
        return entry;
    }

    @NonNull
    public Map<String, List<TableCallbacks.TableRef>> query(@NonNull String keywords,
                                                            @Nullable TableCallbacks.Filter filter,
                                                            @Nullable TableCallbacks.ResultCallback callback) {
        // Relies on accept having set searcher.
        return searcher.search(keywords, filter, callback);
    }


    public static class ClassCursorMapper extends CursorReader.ListReader {
        /**
         * Holds the database weakly; once it has been collected, readClass throws
         * ClosedDatabaseException.
         */
        private final WeakReference<ClassDatabase> managerRef;

        public ClassCursorMapper(@NonNull ClassDatabase managerRef) {
            super(ClassDefineTable.INSTANCE);
            this.managerRef = new WeakReference<>(managerRef);
        }

        protected YoClass readClass(@NonNull Map<org.melvario.db.ColumnDef, Integer> schemaMap,
                                    @NonNull Cursor cursor) {
            ClassDatabase<?, ?> db = managerRef.get();
            if (db == null) {
                throw new ClosedDatabaseException();
            }

            // read the class row
            long authorGid = cursor.getLong(schemaMap.get(BaseObjectTable.authorGid));
            long objGid = cursor.getLong(schemaMap.get(BaseObjectTable.objGid));
            long gid = cursor.getLong(schemaMap.get(TableDefinition.ID_COLUMN));
            String code = cursor.getString(schemaMap.get(ClassDefineTable.clazzCode));
            String name = cursor.getString(schemaMap.get(ClassDefineTable.clazzName));
            String desc = cursor.getString(schemaMap.get(ClassDefineTable.clazzDesc));
            String abilityString = cursor.getString(schemaMap.get(ClassDefineTable.clazzAbility));
            // An empty ability string gives no abilities; "a,b" gives two codes, a and b.
            String[] abilities = ObjectUtils.isEmpty(abilityString) ? new String[0] :
                    abilityString.split(",");

            // Attributes are fetched separately for each class row, by class code.
            List<AttributeDefinition> list =
                    db.getTable(AttrTableManager.class).getAttributes(code);

            // The ClassManager builds the class from the row values and its attribute list.
            return db.getClassManager().createClass(authorGid, code, name, desc,
                    objGid, gid,
                    abilities, list);

        }

        @Override
        protected Object readItem(@NonNull Map schemaMap, @NonNull Cursor cursor) {
            return readClass(schemaMap, cursor);
        }

    }

    /**
     * Immutable grouping of a class, its column layout and its query object, as stored in entries.
     */
    public static class ClassEntry {
        final YoClass clazz;
        final DynamicTable info;
        final DynamicObjectQuery table;

        ClassEntry(YoClass clazz, DynamicTable info, DynamicObjectQuery table) {
            this.clazz = clazz;
            this.info = info;
            this.table = table;
        }

        public YoClass getClazz() {
            return clazz;
        }

        public DynamicTable getInfo() {
            return info;
        }
    }

}
