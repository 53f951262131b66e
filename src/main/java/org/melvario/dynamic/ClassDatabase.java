/*
 * Abstract SQLite helper that keeps a metadata entity and a ClassManager schema, and maps physical
 * table and column names of dynamic classes and addons to their display names. resolveName and
 * resolveAlias only sanitize the input when the schema level is below 4; at level 4 or above they
 * build name and alias maps on first use from the ClassTableManager and AddonTableManager entries
 * through refresh. find, lookup and apply route an ObjectDescriptor by its type to the store that
 * the subclass's getStore returns. setSchema has to run before resolveName or resolveAlias,
 * because both read the schema level.
 */
package org.melvario.dynamic;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.EditObjectHelper;
import org.melvario.db.ObjectDao;
import org.melvario.db.ObjectQueryTable;
import org.melvario.db.SqlUtils;
import org.melvario.db.SqliteHelper;
import org.melvario.db.TableManager;
import org.melvario.db.TableNames;
import org.melvario.model.ClassManager;
import org.melvario.model.DoubleKeyMap;
import org.melvario.model.Describable;
import org.melvario.model.Entity;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectDescriptor;
import org.melvario.addon.SimpleAddon;

/**
 * Abstract Dynamic Database Manager
 *
 */
public abstract class ClassDatabase<A extends Describable<?>, D extends Entity> extends SqliteHelper<A> {

    @NonNull
    private final D meta;
    /**
     * Null until setSchema is called, so getClassManager returns null before that.
     */
    private ClassManager schema;

    /**
     * Maps a real table name to its display name; a null value means the maps have not been built
     * yet, which refresh uses as its "already built" test.
     */
    private Map<String, String> nameMap;
    /**
     * Keyed by real table name and then real column name, giving the column's display name.
     */
    private DoubleKeyMap<String, String, String> aliasTable;

    /**
     * refresh holds the write side of this lock for the whole rebuild of both maps.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    protected ClassDatabase(@NonNull A sourceAccessor,
                            @NonNull D sourceMeta,
                            @NonNull SQLiteDatabase sqLiteDatabase,
                            boolean readOnly,
                            @NonNull List<Class<TableManager>> schemaList) {
        super(sourceAccessor, sqLiteDatabase, readOnly, schemaList);
        this.meta = sourceMeta;
    }

    @NonNull
    public D getMeta() {
        return meta;
    }

    public ClassManager getClassManager() {
        return schema;
    }

    protected void setSchema(@NonNull ClassManager schema) {
        this.schema = schema;
    }

    @NonNull
    public String resolveName(@NonNull String name) {
        // Example: at level 3 the column name is passed through SqlUtils.toSafeName and the maps
        // are never built; at level 4 the name is looked up in nameMap instead.
        if (4 > schema.getLevel()) {
            return SqlUtils.toSafeName(name);
        }
        // A name with no entry comes back unchanged, so callers always get a non-null string.
        refresh(false);
        String ret = nameMap.get(name);
        return ret != null ? ret : name;
    }

    @NonNull
    public String resolveAlias(@NonNull String tableName, @NonNull String column) {
        if (4 > schema.getLevel()) {
            return SqlUtils.toSafeName(column);
        }
        // Builds the maps once if needed; a table/column pair that is not mapped falls back to the
        // column name given.
        refresh(false);
        String alias = aliasTable.get(tableName, column);
        return alias != null ? alias : column;
    }

    /**
     * refresh reference information
     *
     * @param force force refresh
     * @return true if the name and alias maps were rebuilt
     */
    public boolean refresh(boolean force) {
        lock.writeLock().lock();
        try {
            // When not forced and the maps already exist, nothing is rebuilt and false is
            // returned.
            if (!force && nameMap != null) {
                return false;
            }
            // Fresh maps replace the old ones, so entries of classes or addons that no longer
            // exist are dropped on a forced refresh.
            nameMap = new HashMap<>();
            aliasTable = new DoubleKeyMap<>();

            for (ClassTableManager.ClassEntry entry : getTable(ClassTableManager.class).getEntries().values()) {
                // The real table name comes from TableNames, the display name from the class's
                // DynamicTable.
                String realName = TableNames.objTableName(this, entry.clazz);
                String aliasName = entry.info.getName();

                nameMap.put(realName, aliasName);
                for (org.melvario.db.ColumnDef def : entry.info.getColumns()) {
                    String realColumnName = def.name;
                    // Columns of this package's ColumnDef type use its getName; any other column
                    // uses its raw name field.
                    String aliasColumnName = !ColumnDef.class.isInstance(def) ?
                            def.name : ((ColumnDef) def).getName();
                    aliasTable.put(realName, realColumnName, aliasColumnName);
                }
            }
            // Addon tables go into the same maps; a real name already added by a class entry would
            // be replaced here.
            for (AddonTableManager.AddonEntry entry : getTable(AddonTableManager.class).getEntries().values()) {
                String realName = TableNames.addonTableName(this, entry.define);
                String aliasName = entry.table.getName();

                nameMap.put(realName, aliasName);
                for (org.melvario.db.ColumnDef def : entry.table.getColumns()) {
                    String realColumnName = def.name;
                    String aliasColumnName = !ColumnDef.class.isInstance(def) ?
                            def.name : ((ColumnDef) def).getName();
                    aliasTable.put(realName, realColumnName, aliasColumnName);
                }
            }

        } finally {
            lock.writeLock().unlock();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public MutableObject.MutableObjectHolder find(@Nullable ObjectDescriptor descriptor) {
        // A null descriptor or the NULL descriptor yields null without asking for a store.
        if (descriptor == null || ObjectDescriptor.NULL.equals(descriptor)) {
            return null;
        }
        String type = descriptor.getType();
        return lookup(type, descriptor.getSequence(), descriptor.getId());
    }

    @SuppressWarnings("unchecked")
    protected final <T extends MutableObject.MutableObjectHolder> T lookup(@NonNull String type, long sequence, long id) {
        ObjectQueryTable store = getStore(type);
        if (store == null) {
            return null;
        }
        // Editable stores are searched by the sequence and id pair; any other store is searched by
        // id alone and the sequence is ignored.
        if (EditObjectHelper.class.isInstance(store)) {
            return (T) ((EditObjectHelper) store).findObjectByGid(sequence, id);
        } else {
            return (T) store.findById(id);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends MutableObject.MutableObjectHolder> T findTyped(@Nullable String key) {
        // Throws unless a subclass overrides it.
        throw new AbstractMethodError();
    }

    @SuppressWarnings("unchecked")
    public final boolean apply(@NonNull ObjectDescriptor descriptor) {
        ObjectQueryTable store = getStore(descriptor.getType());
        if (store == null) {
            return false;
        }
        if (EditObjectHelper.class.isInstance(store)) {
            // Only editable stores drop the described object; a delete count of zero or more
            // counts as success. Unknown types and read-only stores return false.
            final EditObjectHelper helper = (EditObjectHelper) store;
            return new ObjectDao().delete(helper.getSqliteHelper(), (BaseObjectTable) helper.getTable(), descriptor) >= 0;
        }
        return false;
    }

    /**
     * Returning null for an unknown type makes find and lookup return null and apply return false.
     */
    @Nullable
    public abstract ObjectQueryTable getStore(@NonNull String type);

    public abstract YoObjectHelper getDefinitions();

    @Nullable
    public SimpleAddon[] getIndexes() {
        return null;
    }
}
