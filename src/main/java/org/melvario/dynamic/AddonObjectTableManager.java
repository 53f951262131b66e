/*
 * Loads addon objects from an addon's table and resolves them back to their host objects, for one
 * database, addon and table fixed at construction. Reads go through ObjectRowMapper, which maps
 * each addon attribute to its column once via buildColumnMap. It then turns every cursor row into
 * an AddonObject that holds the attribute values plus the row's gid and id. listByFilter goes the
 * other way: it reads the host type and id stored on an addon object's row and asks the database
 * to find that host.
 */
package org.melvario.dynamic;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.DatabaseException;
import org.melvario.db.CursorReader;
import org.melvario.db.SqlUtils;
import org.melvario.db.TableManager;
import org.melvario.a.query.Condition;
import org.melvario.a.query.SelectBase;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectDescriptor;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.util.LogUtil;

/**
 * 插件对象表的管理器
 *
 * <p>此种必须要数据库实例才能构造</p>
 */
public class AddonObjectTableManager extends DynamicQueryBase<AddonObjectTable, AddonObject>
{
    //
    // field
    //

    final BaseAddon addon;

    //
    // constructor
    //

    public AddonObjectTableManager(
            @NonNull final ClassDatabase<?, ?> database,
            @NonNull final BaseAddon addon,
            @NonNull final AddonObjectTable table)
    {
        super(table);
        // The database is attached before addon is assigned, so addon is still null while accept
        // runs.
        this.accept(database);
        this.addon = addon;
    }

    @NonNull
    public static Map<AttributeDefinition, ColumnDef> buildColumnMap(@NonNull final BaseAddon addon, @NonNull DynamicTable table)
    {
        // Throws DatabaseException as soon as one attribute code has no column, so a table that
        // matches only some attributes yields no map at all.
        final Map<AttributeDefinition, ColumnDef> columnMap = new HashMap<>();
        for (AttributeDefinition attribute : addon.getAttributes())
        {
            final ColumnDef column = table.getColumn(attribute.getCode());
            if (column == null) // 属性对应的列不存在
            {
                throw new DatabaseException("cannot find extend column for dynamic attribute: " + attribute.getName(), null);
            }
            columnMap.put(attribute, column);
        }
        return columnMap;
    }

    //
    // public method
    //

    @Nullable
    public AddonObject queryObject(
            @NonNull final String hostType,
            final long hostId)
    {
        final List<AddonObject> objects;
        try
        {
            // getQuery is called inside the try, so a missing attribute column reported by
            // buildColumnMap is logged and turned into null like any other query failure.
            objects = new TableManager.Querier().select(this, this.getQuery(), new Condition(AddonObjectTable.HOST_TYPE, hostType), new Condition(AddonObjectTable.HOST_ID, hostId));
        }
        catch (Exception e)
        {
            LogUtil.error("YoAddonObjectTableManager", "query addon-object failed", e);
            return null;
        }
        // No matching row gives null; when several match, only the first is returned.
        if (objects.size() <= 0)
        {
            return null;
        }
        return objects.get(0);
    }

    @Nullable
    public MutableObject.MutableObjectHolder listByFilter(@NonNull final AddonObject object)
    {
        // Selects only host type and host id from the addon row whose id equals the given object's
        // id.
        final String sql = new SelectBase.TableSelect(this.table)
                .addColumns(AddonObjectTable.HOST_TYPE).addColumns(AddonObjectTable.HOST_ID).whereEquals(AddonObjectTable.ID_COLUMN, object.getKey().getId())
                .build(this.getDatabase());

        final List<ObjectDescriptor> objectDescriptors = new TableManager.Querier().selectRaw(this.getDatabase(), sql, new CursorReader.ListReader<ObjectDescriptor>(this.table)
        {
            @Override
            protected ObjectDescriptor readItem(@NonNull final Map<ColumnDef, Integer> columnIndexes, @NonNull final Cursor cursor)
            {
                return readDescriptor(columnIndexes, cursor);
            }

            protected ObjectDescriptor readDescriptor(@NonNull final Map<ColumnDef, Integer> columnIndexes, @NonNull final Cursor cursor)
            {
                return ObjectDescriptor.ObjectDescriptors.fromTypeAndId(cursor.getString(columnIndexes.get(AddonObjectTable.HOST_TYPE)), cursor.getLong(columnIndexes.get(AddonObjectTable.HOST_ID)));
            }
        });
        // The first descriptor is looked up, and find's result is returned as it is; no row gives
        // null.
        if (!objectDescriptors.isEmpty())
        {
            final ObjectDescriptor objectDescriptor = objectDescriptors.get(0);
            return this.getDatabase().find(objectDescriptor);
        }
        return null;
    }

    //
    // internal method
    //

    @Override
    @NonNull
    protected CursorReader.ListReader<AddonObject> getQuery()
    {
        // A new mapper, and so a new column map, is built on every call.
        return new ObjectRowMapper(this.getTable());
    }

    private class ObjectRowMapper extends CursorReader.ListReader<AddonObject>
    {
        private final Map<AttributeDefinition, ColumnDef> columns;

        protected ObjectRowMapper(@NonNull final AddonObjectTable table)
        {
            super(table);
            this.columns = buildColumnMap(AddonObjectTableManager.this.addon, table);
        }

        @Override
        protected AddonObject readItem(@NonNull final Map<ColumnDef, Integer> columnIndexes, @NonNull final Cursor cursor)
        {
            final Map<String, String> extendValues = new HashMap<>();
            for (final AttributeDefinition attribute : AddonObjectTableManager.this.addon.getAttributes())
            {
                // Columns come from the map built in the constructor; each value is read as a
                // string and stored under its attribute code.
                final ColumnDef column = this.columns.get(attribute);
                final String extendValue = SqlUtils.readColumnValue(column, cursor);
                extendValues.put(attribute.getCode(), extendValue);
            }

            // gid and id are read from the BaseObjectTable columns and passed with the values to
            // the addon, which creates the object.
            final long gid = cursor.getLong(columnIndexes.get(BaseObjectTable.objGid));
            final long id = cursor.getLong(columnIndexes.get(BaseObjectTable.ID_COLUMN));
            return AddonObjectTableManager.this.addon.newObjectAt(gid, id, extendValues);
        }
    }
}
