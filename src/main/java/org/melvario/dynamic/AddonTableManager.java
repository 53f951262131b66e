/*
 * Keeps addon definitions in the addon_define table and, for each addon, a separate value table
 * that holds the addon's values per host object, keyed by host type and host id. The entries map
 * caches, per addon code, the definition, its AddonObjectTable schema and an
 * AddonObjectTableManager. Lookups, saves and deletes return null or false for codes that are not
 * in the cache, so loadAddonTables or upgradeAddon must run first. upgradeAddon registers the
 * addon with the class manager, writes the definition and attribute rows through AttrTableManager,
 * then creates or alters the value table, and undoes the registration on failure. Rows read back
 * become DefinedAddon objects whose attributes come from AttrTableManager.
 */
package org.melvario.dynamic;

import android.database.Cursor;
import android.database.SQLException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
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
import org.melvario.db.TableManager;
import org.melvario.db.TableDefinition;
import org.melvario.db.TableNames;
import org.melvario.a.query.Condition;
import org.melvario.a.query.UpdateStatement;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.MutableObject;
import org.melvario.model.TypedItem;
import org.melvario.model.DrawableFactory;
import org.melvario.model.ValueType;
import org.melvario.addon.AddonDefine;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.addon.DefinedAddon;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class AddonTableManager extends DynamicQueryBase<AddonDefineTable, DefinedAddon> {

    /**
     * Keyed by addon code. Filled by loadAddonTables, getOrCreateAddonTable and upgradeAddon; only
     * upgradeAddon removes entries: to rebuild an upgraded addon's entry, or on failure.
     */
    final Map<String, AddonEntry> entries = new HashMap<>();

    public AddonTableManager() {
        super(AddonDefineTable.INSTANCE);
    }

    @NonNull
    @Override
    protected CursorReader.ListReader<DefinedAddon> getQuery() {
        // A new mapper is built for every query and captures the database that is current at that
        // moment.
        ClassDatabase<?, ?> clazzDb = getDatabase();
        return new AddonRowMapper(clazzDb);
    }

    private class AddonRowMapper extends CursorReader.ListReader {

        /**
         * Held weakly, so the mapper does not keep the database reachable; once the database is
         * gone, mapAddon throws ClosedDatabaseException instead of reading.
         */
        private final WeakReference<ClassDatabase<?, ?>> managerRef;

        @Override
        protected Object readItem(@NonNull Map map,
                @NonNull Cursor cursor) {
            return mapAddon(map, cursor);
        }

        public AddonRowMapper(@NonNull ClassDatabase<?, ?> clazzDatabase) {
            super(AddonDefineTable.INSTANCE);
            this.managerRef = new WeakReference<>(clazzDatabase);
        }

        protected DefinedAddon mapAddon(@NonNull Map<org.melvario.db.ColumnDef, Integer> columns,
                @NonNull Cursor cursor) {
            ClassDatabase<?, ?> clazzDatabase = managerRef.get();
            if (clazzDatabase == null) {
                throw new ClosedDatabaseException();
            }
            // The columns map gives the cursor index of each column, covering the shared object
            // columns (author, object gid, row id) as well as the addon_define columns.
            long uid = cursor.getLong(columns.get(BaseObjectTable.authorGid));
            long groupId = cursor.getLong(columns.get(BaseObjectTable.objGid));
            long id = cursor.getLong(columns.get(TableDefinition.ID_COLUMN));
            // The flag is read as a number and turned into a boolean by ObjectUtils.toBoolean,
            // with false as the fallback.
            long optionalVal = cursor.getLong(columns.get(AddonDefineTable.isOptional));
            String addonCode = cursor.getString(columns.get(AddonDefineTable.addonCode));
            String addonName = cursor.getString(columns.get(AddonDefineTable.addonName));
            String addonDesc = cursor.getString(columns.get(AddonDefineTable.addonDesc));
            // Attributes are fetched with a separate query for each addon row, keyed by the addon
            // code; if that query fails, getAttributes returns an empty list and the addon is
            // built without attributes.
            List<AttributeDefinition> attributes = clazzDatabase.getTable(AttrTableManager.class)
                    .getAttributes(addonCode);
            DefinedAddon addon = new DefinedAddon(
                    clazzDatabase.getClassManager(),
                    uid, addonCode, addonName, addonDesc,
                    ObjectUtils.toBoolean(optionalVal, false),
                    null,
                    attributes
            );
            // Group id and row id are not constructor arguments here, so they are set on the built
            // addon afterwards.
            addon.setGid(groupId);
            addon.setId(id);
            return addon;
        }
    }

    /**
     * Returns null when the addon code is not cached; otherwise the object manager looks up the
     * row for this host type and host id.
     */
    public AddonObject findAddonObject(String addonCode, String hostType, long hostId) {
        AddonEntry entry = entries.get(addonCode);
        if (entry == null) return null;
        return entry.objectTable.queryObject(hostType, hostId);
    }

    /**
     * Saves the addon values of a host object: updates the existing row, or inserts a new one.
     * The host must already have an id.
     */
    public boolean saveAddonObject(@NonNull DynamicObject host, @NonNull AddonObject object) {
        if (TypedItem.DEFAULT_ID == host.getObject().getId()) {
            throw new DatabaseException("object not assign id, cannot save its addon", null);
        }

        // The cache is searched by the addon object's type, which must therefore equal the code
        // the addon was cached under; an uncached addon returns false without writing anything.
        AddonEntry entry = entries.get(object.getObject().getType());
        if (entry == null) return false;

        DatabaseManager clazzDatabase = getDatabase();
        Condition hostTypeCond = new Condition(AddonObjectTable.HOST_TYPE,
                host.getObject().getType());
        Condition hostIdCond = new Condition(AddonObjectTable.HOST_ID, host.getObject().getId());

        // A host that already has a row for this addon has that row updated in place instead of
        // getting a second row.
        if (entry.objectTable.getExists().hasRows(hostTypeCond, hostIdCond)) {
            UpdateStatement stmt = new UpdateStatement()
                    .setTable(entry.table)
                    .addCondition(hostTypeCond)
                    .addCondition(hostIdCond);
            // Every attribute of the addon entity is written, so the update replaces all value
            // columns, not only the changed ones.
            for (AttributeDefinition attribute
                    : object.getObject().getEntity().getAttributes()) {
                org.melvario.db.ColumnDef column = entry.table.getColumn(attribute.getCode());
                String value = object.getValue(attribute);
                stmt.setValue(column, value);
            }
            // Only SQLException is caught: it is logged and reported as false, while other
            // exceptions propagate to the caller.
            String sql = stmt.build(clazzDatabase);
            try {
                clazzDatabase.execSql(sql);
                return true;
            } catch (SQLException e) {
                LogUtil.error("YoAddonTableManager", "update addon-object failed", e);
                return false;
            }
        }

        // On the insert path, host type and host id are stored in the row next to the attribute
        // values, with the id written as text formatted through ValueType.INT.
        Map<org.melvario.db.ColumnDef, String> ds = new HashMap<>();
        ds.put(AddonObjectTable.HOST_TYPE, host.getObject().getType());
        ds.put(AddonObjectTable.HOST_ID, ValueType.formatValue(ValueType.INT,
                host.getObject().getId()));
        for (AttributeDefinition attribute
                : object.getObject().getEntity().getAttributes()) {
            org.melvario.db.ColumnDef column = entry.table.getColumn(attribute.getCode());
            String value = object.getValue(attribute);
            // An attribute with no matching column stops the save before any row is inserted and
            // returns false.
            if (column == null) {
                LogUtil.error("YoAddonTableManager", "update addon-object failed, cannot found attr: "
                        + attribute.getCode(), null);
                return false;
            }
            ds.put(column, value);
        }
        // The new row id is stored on the addon object, and a negative id is reported as false.
        long rowId = new ObjectDao().insert(getDatabase(), entry.table, object, ds);
        object.getObject().setId(rowId);
        return rowId >= 0;
    }

    public boolean deleteAddonObject(@NonNull DynamicObject host, @NonNull String addonCode) {
        AddonEntry entry = entries.get(addonCode);
        if (entry == null) return false;

        Condition hostTypeCond = new Condition(AddonObjectTable.HOST_TYPE,
                host.getObject().getType());
        Condition hostIdCond = new Condition(AddonObjectTable.HOST_ID, host.getObject().getId());

        ClassDatabase<?, ?> clazzDatabase = getDatabase();
        // Removes the rows of this addon that belong to the host; any non-negative result from the
        // deleter counts as success.
        return new TableManager.Deleter().delete(clazzDatabase, entry.table,
                hostTypeCond, hostIdCond) >= 0;
    }

    /**
     * Returns the registered addon. After any failure it returns null, and the addon's cache entry
     * and its class registrations are dropped.
     */
    public DefinedAddon upgradeAddon(long id, @NonNull AddonDefine define) {
        ClassDatabase<?, ?> clazzDatabase = getDatabase();
        ClassManager classManager = clazzDatabase.getClassManager();
        if (classManager == null) {
            throw new IllegalStateException("class manager not assigned to database manager");
        }

        String addonCode = define.getCode();
        String addonName = define.getName();

        // The addon is built with the caller's id; for an addon that is already cached, that id is
        // replaced below with the stored row id.
        DefinedAddon addon = DefinedAddon.fromDefine(classManager, id, define);
        try {
            // Registration happens before any database write, so the catch block can undo it
            // whichever later step fails.
            classManager.registerAddonDefinition(addon);
            AddonEntry entry = entries.get(addon.getCode());

            // Known addon: its attribute rows and columns are brought in line first, then the
            // cached entry is dropped so that getOrCreateAddonTable rebuilds the schema from the
            // new attribute list.
            if (entry != null) {
                addon.setId(entry.define.getId());
                upgradeAddonAttributes(entry, addon);
                entries.remove(addon.getCode());
                getOrCreateAddonTable(addon);
            } else {
                // New addon: the definition and attribute rows are inserted first, then the
                // freshly cached schema supplies the CREATE TABLE statement.
                createAddonTable(addon);
                clazzDatabase.execSql(getOrCreateAddonTable(addon).createTableSql(clazzDatabase));
            }
            return addon;
        } catch (Exception e) {
            LogUtil.error("YoAddonTableManager", "upgrade addon failed: " + define, e);
            // Dropping the entry means later lookups for this code return null or false until the
            // addon is loaded or upgraded again.
            entries.remove(addon.getCode());
            // roll back the registration in the class manager
            classManager.removeClass(addonCode);
            classManager.removeClass(addonName);
            return null;
        }
    }

    /**
     * Splits the new attribute list into rows to insert and rows to update. Attributes stored
     * earlier but missing from the new definition are neither deleted from attr_define nor dropped
     * as columns.
     */
    private void upgradeAddonAttributes(@NonNull AddonEntry entry, @NonNull DefinedAddon addon) {
        ClassDatabase<?, ?> clazzDatabase = getDatabase();
        ClassManager classManager = clazzDatabase.getClassManager();
        if (classManager == null) {
            throw new IllegalStateException("class manager not assigned to database manager");
        }

        AttrTableManager tableManager = clazzDatabase.getTable(AttrTableManager.class);

        List<AttributeDefinition> inserts = new ArrayList<>();
        List<AttributeDefinition> updates = new ArrayList<>();

        // An attribute counts as existing when attr_define already has a row with this addon code
        // and attribute code.
        for (AttributeDefinition attribute : addon.getAttributes()) {
            if (!tableManager.getExists().hasRows(
                    new Condition(AttrDefineTable.clazzCode, addon.getCode()),
                    new Condition(AttrDefineTable.attrCode, attribute.getCode()))) {
                inserts.add(attribute);
            } else {
                updates.add(attribute);
            }
        }

        // Inserts and updates share one transaction; a failure is logged and rethrown, which
        // reaches the rollback of the registration in upgradeAddon.
        clazzDatabase.startTransaction();
        try {
            if (!tableManager.insertAttributes(inserts)) {
                throw new DatabaseException("update dynamic addon's attributes failed: addon="
                        + addon.getCode(), null);
            }
            if (!tableManager.updateAttributes(updates)) {
                throw new DatabaseException("update dynamic attributes failed: addon="
                        + addon.getCode(), null);
            }
            clazzDatabase.markTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.error("YoAddonTableManager", "update addon failed", e);
            throw e;
        } finally {
            clazzDatabase.endTransaction();
        }

        // add a column to the addon table for each new attribute
        for (AttributeDefinition attribute : inserts) {
            // This runs after the transaction has ended. Only newly inserted attributes gain a
            // column, and existing columns keep their definition even when an attribute's value
            // type has changed.
            ColumnDef column = ColumnDef.create(clazzDatabase, addon, attribute);
            clazzDatabase.execSql(String.format("ALTER TABLE %1$s ADD COLUMN %2$s",
                    TableNames.addonTableName(clazzDatabase, addon),
                    column.toSql(clazzDatabase, entry.table.tableName)));
        }
    }

    /**
     * Writes the addon_define row and the addon's attribute rows inside one transaction, and logs
     * and rethrows any failure to the caller. It does not create the value table itself.
     */
    private void createAddonTable(DefinedAddon addonDef) {
        String addonCode = addonDef.getCode();
        // The stored name is the text resolved from the name description.
        String addonName = DrawableFactory.resolve(addonDef.getNameDesc());
        String addonDesc = addonDef.getDesc();

        SqliteHelper db = getDatabase();
        db.startTransaction();
        try {
            Map<org.melvario.db.ColumnDef, String> ds = new HashMap<>();
            ds.put(AddonDefineTable.addonCode, addonCode);
            ds.put(AddonDefineTable.addonName, addonName);
            ds.put(AddonDefineTable.addonDesc, addonDesc);
            ds.put(AddonDefineTable.isOptional, ValueType.formatValue(ValueType.BOOL,
                    addonDef.isOptional()));

            // A row id of zero or below is treated as a failed insert and aborts the transaction
            // through the exception.
            long rowId = new ObjectDao().insert(this, (MutableObject.MutableObjectHolder) addonDef, ds);
            if (rowId <= 0) {
                throw new DatabaseException("create addon failed: addon=" + addonName, null);
            }
            AttrTableManager tableManager = db.getTable(AttrTableManager.class);
            if (!tableManager.insertAttributes(addonDef.getAttributes())) {
                throw new DatabaseException("create addon's attributes failed: addon=" + addonName,
                        null);
            }
            db.markTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.error("YoAddonTableManager", "insert addon failed, addon= " + addonName, e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds only the in-memory schema and caches it together with a new object manager; an entry
     * that is already cached is returned unchanged. Callers run createTableSql when the physical
     * table must exist.
     */
    private AddonObjectTable getOrCreateAddonTable(@NonNull BaseAddon transAddon) {
        AddonEntry entry = entries.get(transAddon.getCode());
        if (entry != null) {
            return entry.table;
        }

        ClassDatabase<?, ?> clazzDatabase = getDatabase();
        // The class manager's level is passed to AddonObjectTable along with the table name.
        int dbVersion = clazzDatabase.getClassManager().getLevel();
        String tabName = TableNames.addonTableName(clazzDatabase, transAddon);
        AddonObjectTable addonTable = new AddonObjectTable(dbVersion, tabName);
        // The schema gets one column for each attribute, added through addAttribute.
        for (AttributeDefinition attr : transAddon.getAttributes()) {
            addonTable.addAttribute(clazzDatabase, transAddon, attr);
        }

        entry = new AddonEntry(transAddon, addonTable,
                new AddonObjectTableManager(clazzDatabase, transAddon, addonTable));
        entries.put(transAddon.getCode(), entry);
        return addonTable;
    }

    private List<BaseAddon> getAddonClasses() {
        ClassManager classManager = getDatabase().getClassManager();
        if (classManager == null) {
            throw new IllegalStateException("class manager not assigned to database manager");
        }
        return classManager.getAddonList();
    }

    /**
     * For every addon the class manager lists, ensures a cached schema and creates the value table
     * when the database lacks it. It then replaces the cache entry with one holding a new object
     * manager. Throws IllegalStateException when no class manager is assigned.
     */
    public void loadAddonTables() {
        ClassDatabase<?, ?> clazzDatabase = getDatabase();
        for (BaseAddon transAddon : getAddonClasses()) {
            AddonObjectTable addonTable = getOrCreateAddonTable(transAddon);
            String addonTableName = TableNames.addonTableName(clazzDatabase, transAddon);
            if (!clazzDatabase.tableExists(addonTableName)) {
                clazzDatabase.execSql(addonTable.createTableSql(clazzDatabase));
            }
            AddonObjectTableManager objectTable = new AddonObjectTableManager(clazzDatabase,
                    transAddon, addonTable);
            entries.put(transAddon.getCode(),
                    new AddonEntry(transAddon, addonTable, objectTable));
        }
    }

    /**
     * Returns the live cache, so changes made through it affect every later lookup.
     */
    Map<String, AddonEntry> getEntries() {
        return entries;
    }

    /**
     * Builds a new map from addon code to schema; changing that map leaves the cache untouched.
     */
    public Map<String, AddonObjectTable> getAddonTables() {
        Map<String, AddonObjectTable> tables = new HashMap<>();
        for (Map.Entry<String, AddonEntry> e : entries.entrySet()) {
            tables.put(e.getKey(), e.getValue().table);
        }
        return tables;
    }

    /**
     * The cache is searched with the addon's type as the key.
     */
    @Nullable
    public AddonObjectTable getAddonTable(@NonNull BaseAddon addon) {
        return getAddonTable(addon.getType());
    }

    @Nullable
    public AddonObjectTable getAddonTable(@NonNull String code) {
        AddonEntry entry = entries.get(code);
        if (entry == null) return null;
        return entry.table;
    }

    @Nullable
    AddonObjectTableManager getObjectTable(@NonNull BaseAddon addon) {
        return getObjectTable(addon.getType());
    }

    @Nullable
    public AddonObjectTableManager getObjectTable(@NonNull String code) {
        AddonEntry entry = entries.get(code);
        if (entry == null) return null;
        return entry.objectTable;
    }

    /**
     * Finds the object manager through the filter's entity and delegates to findObjectByRef;
     * returns null when that addon is not cached.
     */
    @Nullable
    public MutableObject.MutableObjectHolder findAddonHolder(@NonNull AddonObject filter) {
        AddonObjectTableManager objTable = getObjectTable(
                filter.getObject().getEntity());
        if (objTable != null) {
            return objTable.findObjectByRef(filter.getObject());
        }
        return null;
    }

    /**
     * Bundles the definition, value-table schema and object manager of one cached addon; its
     * fields are final and are read directly within the package.
     */
    public static class AddonEntry {
        final BaseAddon define;
        final AddonObjectTable table;
        final AddonObjectTableManager objectTable;

        AddonEntry(BaseAddon define, AddonObjectTable table,
                AddonObjectTableManager objectTable) {
            this.define = define;
            this.table = table;
            this.objectTable = objectTable;
        }
    }
}
