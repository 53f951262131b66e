/*
 * Upgrades a stored book from format 2 to format 3 in place. A backup is taken first and is rolled
 * back if any step fails. onStatusChanged drives a fixed sequence: extend the schema, copy each
 * class's name column and position columns into addon tables, rebuild the class tables without the
 * copied columns, reload the book and migrate the old pages. Both copy steps fill one shared map
 * from class code to copied column names, which the rebuild step then consumes. Page migration
 * first builds an UpgradeContext with the default diary class and the classes whose date-type time
 * addon references image files or hotels. It then turns each v2 page into a diary object, an
 * object page or a document page, and deletes the old page.
 */
package com.melvario.yomemory.v3.book.page;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.BookFileType;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.FileBookItem;
import com.melvario.yomemory.common.book.document.DocumentBook;
import com.melvario.yomemory.common.book.exception.BookLoadException;
import com.melvario.yomemory.common.book.exception.UnsupportedBookFormatException;
import com.melvario.yomemory.common.book.context.BookBackup;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.gps.FileTableManager;
import com.melvario.yomemory.common.book.gps.TransactionalManager;
import com.melvario.yomemory.common.book.style.BookSettings;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.common.util.UrlUtil;
import com.melvario.yomemory.v2.book.BookPage;
import com.melvario.yomemory.v2.book.rating.RatingObjectTable;
import com.melvario.yomemory.v3.book.table.BookPageTable;
import com.melvario.yomemory.v3.book.table.PageTableManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnDef;
import org.melvario.db.ColumnType;
import org.melvario.db.DatabaseException;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.OrmTable;
import org.melvario.db.SqlUtils;
import org.melvario.a.query.InsertQuery;
import org.melvario.a.query.SelectBase.TableSelect;
import org.melvario.dynamic.AddonObjectTable;
import org.melvario.dynamic.AddonTableManager;
import org.melvario.dynamic.AttrDefineTable;
import org.melvario.dynamic.ClassTableManager;
import org.melvario.dynamic.DynamicQueryBase;
import org.melvario.dynamic.DynamicTable;
import org.melvario.dynamic.YoObjectHelper;
import org.melvario.location.Position3D;
import org.melvario.location.PositionAddon;
import org.melvario.model.AttributeHelper;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.AttributeSpec;
import org.melvario.model.YoClass;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.ObjectKey;
import org.melvario.model.TimedKey;
import org.melvario.model.TypedItem;
import org.melvario.model.ValueType;
import org.melvario.addon.NameAddon;
import org.melvario.addon.TimeAddon;
import org.melvario.util.LogUtil;
import org.melvario.util.MediaType;
import org.melvario.util.MimeType;
import org.melvario.g.time.TimeUtil;

import static org.melvario.util.ObjectUtils.equalsLoosely;
import static org.melvario.util.ObjectUtils.isEmpty;

/**
 * Upgrade V2 book to V3 format.
 */
public class V2ToV3Upgrader extends BookBackup {
    /**
     * Hands the book to BookBackup; the book field read throughout this class and the backup,
     * rollback and delete calls in onStatusChanged come from that superclass.
     */
    V2ToV3Upgrader(@NonNull final EncryptedBook book) {
        super(book);
    }

    @Override
    protected void onStatusChanged(@Nullable final String rebuildTableId) {
        // The backup is taken before anything is changed, so rollbackBook in either catch branch
        // has a copy to restore. The finally block deletes the backup in every outcome, after any
        // rollback has run.
        try {
            backupBook();

            // The version is set to 3 before the directory and the format-3 factory are fetched,
            // and the writable database below is opened through that factory's provider.
            book.setFormatVersion(3);
            BookFactory.Store.getBookDir(book, true);
            final BookFactoryV3 factory = (BookFactoryV3) BookFactory.getFactory(3);
            // A missing format-3 factory ends the upgrade here, before any table is touched; the
            // exception reaches one of the catch branches and the book is rolled back.
            if (null == factory)
                throw new UnsupportedBookFormatException(book);

            final BookDbManager dbManager = (BookDbManager) factory.getProvider().getWritable(book);
            // Schema additions come first: the page table is created and attr_define gains its new
            // columns before any addon rows are copied or pages migrated.
            addAttrDefineColumns(dbManager);
            addPositionDefines(dbManager);

            // Keyed by class code, each value collects the column names copied out of that class's
            // table. Both convert methods add to it, so a class with a name column and position
            // columns ends up with four entries and its table is rebuilt only once.
            final Map<String, Set<String>> dropColumnMap = new HashMap<>();
            convertNameAddons(dbManager, dropColumnMap);
            convertPositionAddons(dbManager, dropColumnMap);

            final ClassTableManager classTableManager = dbManager.getTable(ClassTableManager.class);
            for (final Map.Entry<String, Set<String>> e : dropColumnMap.entrySet()) {
                final DynamicQueryBase query = classTableManager.getTable(e.getKey());
                // A class table that cannot be found is only logged, so the upgrade goes on and
                // that table keeps its old columns.
                if (null != query)
                    SqlUtils.rebuildTable(dbManager, query.getTable(), e.getValue());
                else
                    LogUtil.error("V2ToV3Update", "rebuild table failed, clazz table not found: " + e.getKey(), null);
            }

            // updateDbRecord runs only when a non-empty table id was passed in; null and "" both
            // skip it.
            if (!isEmpty(rebuildTableId)) {
                updateDbRecord(factory, dbManager, rebuildTableId);
            }

            // Evicting the cached book makes the following getBook load it again, so page
            // migration sees the rebuilt tables and the new format rather than the state cached
            // before the upgrade.
            factory.getStorage().evictBook(book.getSequence());// release the cached book
            final BookContext bookContext = (BookContext) factory.getStorage().getBook(book.getSequence());
            // Pages are migrated before records are refreshed; both use the reloaded context.
            migratePages(bookContext);
            refreshRecords(bookContext);
        } catch (final BookLoadException e) {
            LogUtil.error("V2ToV3Update", "update book from v2 to v3 failed", e);
            rollbackBook();
            throw e;
        } catch (final Exception e) {
            LogUtil.error("V2ToV3Update", "update book from v2 to v3 failed", e);
            rollbackBook();
            throw new BookLoadException(book, "update book from v2 to v3 failed", e);
        } finally {
            deleteBackup();
        }
    }

    /**
     * Creates the v3 page table only when it does not exist, so running this again on a partly
     * upgraded book does not fail.
     */
    private void addAttrDefineColumns(final BookDbManager dbManager) {
        dbManager.createTableIfMissing(BookPageTable.INSTANCE);
    }

    /**
     * Checking for the column first keeps the ALTER TABLE from failing on a book that already has
     * it. Otherwise it runs "ALTER TABLE <tableName> ADD COLUMN <column SQL>", with the column SQL
     * built by the ColumnDef for this database and table.
     */
    private void addColumnIfMissing(@NonNull final BookDbManager dbManager, @NonNull final String tableName,
            @NonNull final ColumnDef columnDef) {
        if (dbManager.columnExists(tableName, columnDef.name))
            return;
        dbManager.execSql(String.format("ALTER TABLE %1$s ADD COLUMN %2$s", tableName, columnDef.toSql(dbManager,
                tableName)));
    }

    /**
     * Adds six attribute-definition columns to attr_define, each one only if it is absent.
     */
    private void addPositionDefines(final BookDbManager dbManager) {
        addColumnIfMissing(dbManager, "attr_define", AttrDefineTable.logicType);
        addColumnIfMissing(dbManager, "attr_define", AttrDefineTable.allowNull);
        addColumnIfMissing(dbManager, "attr_define", AttrDefineTable.isUnique);
        addColumnIfMissing(dbManager, "attr_define", AttrDefineTable.valueFormat);
        addColumnIfMissing(dbManager, "attr_define", AttrDefineTable.valueUnit);
        addColumnIfMissing(dbManager, "attr_define", AttrDefineTable.showOrder);
    }

    /**
     * Copies the name of every object into the name addon's table, one addon row per object row,
     * and records the name column for dropping. All classes are handled in one transaction. Any
     * exception is logged and rethrown, and the finally block ends the transaction without it
     * being marked successful, so no partial copy is kept.
     */
    private void convertNameAddons(@NonNull final BookDbManager dbManager,
            @NonNull final Map<String, Set<String>> dropColumnMap) {
        final ClassManager classManager = dbManager.getClassManager();
        final ClassTableManager classTableManager = dbManager.getTable(ClassTableManager.class);
        final AddonTableManager addonTableManager = dbManager.getTable(AddonTableManager.class);

        final List<YoClass> clazz_list = classManager.getClasses();

        // A single NameAddon serves every class, so each pass of the loop looks up the same addon
        // table.
        final NameAddon addon = new NameAddon(classManager, dbManager.getSchema().getSequence());

        dbManager.startTransaction();
        try {
            for (final YoClass clazz_ : clazz_list) {
                final DynamicQueryBase query = classTableManager.getTable(clazz_.getCode());
                // Unlike the rebuild step in onStatusChanged, a missing class table here aborts
                // the whole name conversion.
                if (null == query)
                    throw new DatabaseException("object table not found: " + clazz_.getType(), null);
                final BaseObjectTable table = (BaseObjectTable) query.getTable();

                final AddonObjectTable addonTable = addonTableManager.getAddonTable(addon);
                if (null == addonTable)
                    throw new DatabaseException("addon-object table not found: " + addon.getType(), null);

                // The lookup must return exactly one matching column. With none or several, the
                // class is skipped with a warning: its names are not copied and no column is
                // dropped for it.
                final List<String> nameColumns = dbManager.getColumnNames(table.tableName, "name");
                if (1 != nameColumns.size()) {
                    LogUtil.warn("V2ToV3Update", "cannot found name column, clazz=" + clazz_.getType()
                            + ", name columns=" + nameColumns, null);
                    continue;
                }
                final ColumnDef nameColumn = new ColumnDef(nameColumns.get(0), ColumnType.TEXT);

                // INSERT ... SELECT pairs columns by position: author gid from author gid, object
                // gid from the DEFAULT_ID value, create and modify times copied, host type from
                // the class type, host id from the row's ID column. The same name column fills
                // both the full name and the short name.
                dbManager.execSql(new InsertQuery().setTable(addonTable)
                        .addColumn(table.authorGid)
                        .addColumn(table.objGid)
                        .addColumn(table.createTime)
                        .addColumn(table.modifyTime)
                        .addColumn(AddonObjectTable.HOST_TYPE)
                        .addColumn(AddonObjectTable.HOST_ID)
                        .addColumn(org.melvario.dynamic.ColumnDef.create(dbManager, addon, addon.getFullNameAttr()))
                        .addColumn(org.melvario.dynamic.ColumnDef.create(dbManager, addon, addon.getShortNameAttr()))
                        .setValues(new TableSelect(table)
                                .addColumns(table.authorGid)
                                .appendColumn(String.valueOf(TypedItem.DEFAULT_ID))
                                .addColumns(table.createTime)
                                .addColumns(table.modifyTime)
                                .appendColumn(clazz_.getType())
                                .addColumns(DynamicTable.ID_COLUMN)
                                .addColumns(nameColumn)
                                .addColumns(nameColumn)
                        )
                        .sql()
                );

                // Gets or creates this class's drop set, so columns added by the other convert
                // method for the same class code land in the same set.
                Set<String> dropColumn = dropColumnMap.get(clazz_.getCode());
                if (null == dropColumn) {
                    dropColumn = new HashSet<>();
                    dropColumnMap.put(clazz_.getCode(), dropColumn);
                }
                dropColumn.add(nameColumns.get(0));
            }
            dbManager.markTransactionSuccessful();
        } catch (final Exception e) {
            LogUtil.error("V2ToV3Update", "convert to position addon failed", e);
            throw e;
        } finally {
            dbManager.endTransaction();
        }
    }

    /**
     * Moves longitude, latitude and altitude out of each class table into the position addon's
     * table, following the same pattern and transaction handling as the name conversion. Only
     * classes that carry a "Position" addon are touched.
     */
    private void convertPositionAddons(@NonNull final BookDbManager dbManager,
            @NonNull final Map<String, Set<String>> dropColumnMap) {
        final ClassManager classManager = dbManager.getClassManager();
        final ClassTableManager classTableManager = dbManager.getTable(ClassTableManager.class);
        final AddonTableManager addonTableManager = dbManager.getTable(AddonTableManager.class);

        final List<YoClass> clazz_list = classManager.getClasses();

        dbManager.startTransaction();
        try {
            for (final YoClass clazz_ : clazz_list) {
                final PositionAddon addon = (PositionAddon) clazz_.findAddon("Position");
                if (null == addon)
                    continue;

                // A class with a position addon but no table aborts the whole conversion, like the
                // name step.
                final DynamicQueryBase query = classTableManager.getTable(clazz_.getCode());
                if (null == query)
                    throw new DatabaseException("object table not found: " + clazz_.getType(), null);
                final BaseObjectTable table = (BaseObjectTable) query.getTable();

                final AddonObjectTable addonTable = addonTableManager.getAddonTable(addon);
                if (null == addonTable)
                    throw new DatabaseException("addon-object table not found: " + addon.getType(), null);

                final org.melvario.dynamic.ColumnDef longitudeColumn = org.melvario.dynamic.ColumnDef.create(dbManager, addon, addon.getLongitudeAttr());
                final org.melvario.dynamic.ColumnDef latitudeColumn = org.melvario.dynamic.ColumnDef.create(dbManager, addon, addon.getLatitudeAttr());
                final org.melvario.dynamic.ColumnDef altitudeColumn = org.melvario.dynamic.ColumnDef.create(dbManager, addon, addon.getAltitudeAttr());

                // Only the longitude column is checked. When it is absent the class is taken as
                // already converted, or as never having stored positions, and nothing is copied or
                // dropped.
                if (!dbManager.columnExists(table.tableName, longitudeColumn.name))
                    continue;

                // The column pairing matches the name copy, except that the last three target
                // columns take longitude, latitude and altitude from the same-named columns of the
                // class table.
                dbManager.execSql(new InsertQuery().setTable(addonTable)
                        .addColumn(table.authorGid)
                        .addColumn(table.objGid)
                        .addColumn(table.createTime)
                        .addColumn(table.modifyTime)
                        .addColumn(AddonObjectTable.HOST_TYPE)
                        .addColumn(AddonObjectTable.HOST_ID)
                        .addColumn(longitudeColumn)
                        .addColumn(latitudeColumn)
                        .addColumn(altitudeColumn)
                        .setValues(new TableSelect(table)
                                .addColumns(table.authorGid)
                                .appendColumn(String.valueOf(TypedItem.DEFAULT_ID))
                                .addColumns(table.createTime)
                                .addColumns(table.modifyTime)
                                .appendColumn(clazz_.getType())
                                .addColumns(DynamicTable.ID_COLUMN)
                                .addColumns(longitudeColumn)
                                .addColumns(latitudeColumn)
                                .addColumns(altitudeColumn)
                        )
                        .sql()
                );

                Set<String> dropColumn = dropColumnMap.get(clazz_.getCode());
                if (null == dropColumn) {
                    dropColumn = new HashSet<>();
                    dropColumnMap.put(clazz_.getCode(), dropColumn);
                }
                // All three position columns are queued for dropping together, since all three
                // were copied.
                dropColumn.add(longitudeColumn.name);
                dropColumn.add(latitudeColumn.name);
                dropColumn.add(altitudeColumn.name);
            }
            dbManager.markTransactionSuccessful();
        } catch (final Exception e) {
            LogUtil.error("V2ToV3Update", "convert to position addon failed", e);
            throw e;
        } finally {
            dbManager.endTransaction();
        }
    }

    /**
     * The name is the same string used as the log tag throughout the upgrade.
     */
    @NonNull
    @Override
    public String getName() {
        return "V2ToV3Update";
    }

    /**
     * Upgrade reference entry.
     */
    static class ReferenceEntry {
        /**
         * Class whose objects are created for each migrated page.
         */
        @NonNull
        final YoClass clazz;
        /**
         * Time addon of that class, written with the page's begin time.
         */
        @NonNull
        final TimeAddon timeAttr;
        /**
         * Reference attribute set to the URL of the linked file or hotel object.
         */
        @NonNull
        final AttributeDefinition refAttr;

        ReferenceEntry(@NonNull final YoClass clazz, @NonNull final TimeAddon timeAttr,
                @NonNull final AttributeDefinition refAttr) {
            this.clazz = clazz;
            this.timeAttr = timeAttr;
            this.refAttr = refAttr;
        }
    }

    /**
     * Upgrade context.
     */
    static class UpgradeContext {
        /**
         * defaultObject and defaultTime are set together, and only when the default page type
         * class has a Time addon. Otherwise both stay null.
         */
        YoClass defaultObject;
        TimeAddon defaultTime;
        /**
         * Each qualifying class lands in at most one of these lists, and migratePages takes only
         * the first entry of each.
         */
        List<ReferenceEntry> attachRefs = new LinkedList<>();
        List<ReferenceEntry> hotelRefs = new LinkedList<>();
    }

    /**
     * Find the reference attribute that targets image files only.
     *
     * @param aClassDefine class define.
     * @return reference if found, otherwise null.
     */
    @Nullable
    public static AttributeDefinition findImageReference(@NonNull final YoClass aClassDefine) {
        // Returns the first reference attribute whose target is exactly one FILE type limit whose
        // comma-separated params all map to an IMAGE top type. For example, params with two image
        // types return the attribute, while params with one image and one video type skip it.
        for (final AttributeDefinition define : aClassDefine.getAttributes()) {
            if (ValueType.REFERENCE != define.getValueType())
                continue;

            final String targetType = define.getValueLimit1();
            if (isEmpty(targetType)) {
                LogUtil.error("V2ToV3Update", "reference attribute not assign target type", null);
                continue;
            }

            final List<AttributeHelper.TypeLimit> limitList = AttributeHelper.TypeLimit.parse(targetType);
            // An attribute with several type limits is skipped even when every limit is a file
            // type.
            if (1 != limitList.size())
                continue;

            final AttributeHelper.TypeLimit limit = limitList.get(0);
            if (!equalsLoosely(ObjectType.FILE.getCode(), limit.type))
                continue;
            // A FILE limit without params is skipped, since there is no type list showing it is
            // images only.
            if (isEmpty(limit.params))
                continue;

            boolean hasNonImageType = false;
            boolean hasImageType = false;
            for (final String param : limit.params.split(",")) {
                if (BookFileType.findByMimeType(param).getTopType() == MediaType.IMAGE)
                    hasImageType = true;
                else
                    hasNonImageType = true;
            }

            // Requires at least one image type and no other type. With a single param that is not
            // an image, hasImageType stays false and the attribute is skipped.
            if (hasNonImageType || !hasImageType)
                continue;

            return define;
        }
        return null;
    }

    /**
     * Detect hotel reference.
     *
     * @param aClassDefine class define.
     * @return reference if found, otherwise null.
     */
    @Nullable
    public static AttributeDefinition findHotelReference(@NonNull final YoClass aClassDefine) {
        // Returns the first reference attribute whose first value limit matches "hotel" under the
        // loose comparison; later matches are ignored.
        for (final AttributeDefinition define : aClassDefine.getAttributes()) {
            if (ValueType.REFERENCE != define.getValueType())
                continue;

            if (!equalsLoosely("hotel", define.getValueLimit1()))
                continue;

            return define;
        }
        return null;
    }

    /**
     * Build a context facility for upgrading.
     *
     * @param bookContext book context.
     * @return upgrade context entity.
     */
    private UpgradeContext buildUpgradeContext(final BookContext bookContext) {
        // No settings means no default diary class. A named default type that cannot be found
        // aborts the load. A found class without a Time addon leaves the defaults null, which
        // fails later only if a diary page exists.
        final UpgradeContext result = new UpgradeContext();
        final BookDbManager tableManager = bookContext.getDbManager();
        final ClassManager classManager = tableManager.getClassManager();

        final BookSettings settings = bookContext.getMetadata();
        if (null != settings) {
            final String defaultPageType = settings.getDefaultPageType();
            final YoClass defaultClass = classManager.findClass(defaultPageType);
            if (null == defaultClass)
                throw new BookLoadException(book, "cannot find default page type: " + defaultPageType);
            final TimeAddon defaultTimeAttr = (TimeAddon) defaultClass.findAddon("Time");
            if (null != defaultTimeAttr) {
                result.defaultObject = defaultClass;
                result.defaultTime = defaultTimeAttr;
            }
        }
        // Only classes with a Time addon whose datetime attribute is configured with the DATE
        // logic type can receive attachment or hotel entries.
        for (final YoClass clazz_ : tableManager.getClassManager().getClasses()) {
            final TimeAddon timeAttr = (TimeAddon) clazz_.findAddon("Time");
            if (null == timeAttr)
                continue;
            final AttributeSpec configAttr = timeAttr.findConfigAttr(timeAttr.getDatetimeAttr().getCode());
            if (null == configAttr)
                continue;
            if (!MimeType.TimeMimeType.DATE.equals(configAttr.getLogicType())) // only support date type
                continue;

            // An image reference takes precedence, so a class with both kinds of reference is only
            // listed as an attachment class.
            final AttributeDefinition imageAttr = findImageReference(clazz_);
            if (null != imageAttr)
                result.attachRefs.add(new ReferenceEntry(clazz_, timeAttr, imageAttr));
            else {
                final AttributeDefinition hotelAttr = findHotelReference(clazz_);
                if (null != hotelAttr)
                    result.hotelRefs.add(new ReferenceEntry(clazz_, timeAttr, hotelAttr));
            }
        }

        return result;
    }

    /**
     * Move rating objects and their relations from the book-page type to the default page type.
     *
     * @param db      db manager.
     * @param context upgrade context.
     */
    private void updateRatingReferences(@NonNull final BookDbManager db, @NonNull final UpgradeContext context) {

        final String oldType = ObjectType.BOOK_PAGE.getCode();
        // Without context.defaultObject there is no target type, so nothing is rewritten here and
        // the per-page check in migratePages decides whether the upgrade can go on.
        if (null == context.defaultObject)
            return;
        final String newType = context.defaultObject.getCode();

        // substr in SQL counts from 1, so starting at the prefix length plus one keeps everything
        // after the old prefix. For example, with an old code P the prefix "rating/P" has 8
        // characters, and "rating/P/5" keeps "/5", which is then appended to the new prefix.
        final String oldTypePrefix = "rating/" + oldType;
        final String newTypePrefix = "rating/" + newType;

        // change rating target
        {
            final String rating = RatingObjectTable.RATING_TYPE.name;
            final String target = RatingObjectTable.TARGET_TYPE.name;
            // For every rating row whose target type is the old page type, the target becomes the
            // new type. The rating value gets the new prefix in place of its first prefix-length
            // characters.
            db.execSql("UPDATE rating_obj"
                    + " SET "
                    + target + " = '" + newType + "', "
                            + rating + " ='"
                    + newTypePrefix
                    + "' || substr("
                    + rating
                    + ", "
                    + (oldTypePrefix.length() + 1)
                    + ") WHERE " + target + " = '" + oldType + "'");
        }

        // change rating relation between rating-object
        {
            // obj and b name the same object-B type column; the separate names are used in
            // different statements below.
            final String obj = OrmTable.objBTypeColumn.name;
            final String rel = OrmTable.relData.name;
            final String a = OrmTable.objATypeColumn.name;
            final String b = OrmTable.objBTypeColumn.name;

            // Relations from an old-type object A to a rating object B get the new A type, and
            // their relation data gets the new prefix.
            db.execSql("UPDATE orm_table"
                    + " SET "
                    + a + " ='" + newType + "' "
                            + ", "
                            + rel + " ='"
                    + newTypePrefix
                    + "' || substr("
                    + rel
                    + ", "
                    + (oldTypePrefix.length() + 1)
                    + ") WHERE ("
                    + a + " = '" + ObjectType.BOOK_PAGE.getCode() + "'"
                    + ") AND ("
                    + b + " = 'rating'"
                    + ")");

            // Relations from a rating object whose B type starts with the old prefix get that
            // prefix replaced with the new one.
            db.execSql("UPDATE orm_table"
                    + " SET "
                    + obj + " ='"
                    + newTypePrefix
                    + "' || substr("
                    + obj
                    + ", "
                    + (oldTypePrefix.length() + 1)
                    + ") WHERE ("
                    + a + " = 'rating'"
                    + ") AND ("
                    + obj + " LIKE '" + oldTypePrefix + "%'"
                    + ")");
        }
    }

    /**
     * Migrate v2 pages to v3.
     */
    private void migratePages(@NonNull final BookContext bookContext) {
        // Only the first hotel reference and the first attachment reference found are applied to
        // the pages; further qualifying classes are not used.
        final UpgradeContext upgradeContext = buildUpgradeContext(bookContext);
        final ReferenceEntry hotelRef = upgradeContext.hotelRefs.isEmpty() ? null
                : upgradeContext.hotelRefs.remove(0);
        final ReferenceEntry attachRef = upgradeContext.attachRefs.isEmpty() ? null
                : upgradeContext.attachRefs.remove(0);
        final BookDbManager db = bookContext.getDbManager();
        final PageTableManager pageManager = db.getMarkerTable();
        final com.melvario.yomemory.v2.book.pagestore.BookPageDao oldPage = db
                .createTable(com.melvario.yomemory.v2.book.pagestore.BookPageDao.class);
        final ObjectRelationTableManager objectRelationManager = db.getTable(ObjectRelationTableManager.class);
        final TransactionalManager objectHelper = db.getCache();
        final FileTableManager fileTableManager = db.getTable(FileTableManager.class);
        // One transaction covers the rating rewrite and every page, so a failure on any page
        // undoes all of the page migration.
        db.startTransaction();
        try {
            updateRatingReferences(db, upgradeContext);
            // Each page returned by an old-store search with a null filter is migrated and then
            // deleted.
            for (final BookPage pageV2 : oldPage.search((String) null)) {
                final DocumentBook document = oldPage.findOwnerDocument(pageV2);
                if (null == document)
                    throw new BookLoadException(book, "找不到旧书页面文档，页面=" + pageV2.getTitle());

                // A begin time above zero marks a diary page. Zero or a negative value sends the
                // page down the reference path.
                if (pageV2.getBeginTime() > 0) {// is diary page
                    // One diary page is enough to abort the upgrade when the book template has no
                    // diary class with a Time addon.
                    if (null == upgradeContext.defaultObject) {
                        throw new BookLoadException(book, "书籍模板中没有日记类型，无法升级原有的数据");
                    }
                    migrateDiaryPage(pageV2, document, upgradeContext, pageManager, objectRelationManager, objectHelper);
                    if (null != attachRef)
                        migrateDiaryIcon(pageV2, attachRef, fileTableManager, objectRelationManager, objectHelper);
                    if (null != hotelRef)
                        migrateHotelLinks(pageV2, hotelRef, objectRelationManager, objectHelper);
                } else {
                    migrateReferences(pageV2, document, objectRelationManager.findRelatedObjectsByRef(document),
                            pageManager, objectHelper);
                }

                // Deleting each old page inside the same transaction means a later failure
                // restores it along with everything else.
                oldPage.deletePage(pageV2);
            }
            db.markTransactionSuccessful();
        } catch (final BookLoadException e) {
            throw e;
        } catch (final Exception e1) {
            LogUtil.error("V2ToV3Update", "升级书籍格式失败，发生了未知错误", e1);
            throw new BookLoadException(book, "升级书籍格式失败，发生了未知错误");
        } finally {
            db.endTransaction();
        }
    }

    private void migrateDiaryPage(@NonNull final BookPage pageV2, @NonNull final DocumentBook document,
            @NonNull final UpgradeContext upgradeContext,
            @NonNull final PageTableManager pageManager, @NonNull final ObjectRelationTableManager objectRelationManager,
            @NonNull final YoObjectHelper objectHelper) {
        // The diary object reuses the old page's id and stores the begin time truncated to the
        // day.
        final DynamicObject dateObj = upgradeContext.defaultObject.buildSnapshot();

        dateObj.getObject().setId(pageV2.getKey().getId());
        upgradeContext.defaultTime.writeValue(dateObj, TimeUtil.truncateToDay(pageV2.getBeginTime()));

        // 转移文档到日记
        if (!objectRelationManager.deleteRelation(pageV2.getKey(), document.getKey(), null))
            throw new BookLoadException(book, "删除旧书页面数据错误，页面=" + pageV2.getTitle());

        if (!objectHelper.saveObject(dateObj))
            throw new BookLoadException(book, "无法创建日记的内容，页面=" + pageV2.getTitle());

        if (!objectRelationManager.addRelationByRef(dateObj, document, null))
            throw new BookLoadException(book, "无法保存日记的文档，页面=" + pageV2.getTitle());

        // The v3 page record pairs the old page with the new diary object and is written with
        // update rather than insert.
        if (!pageManager.update(new com.melvario.yomemory.v3.book.BookPage(pageV2, dateObj)))
            throw new BookLoadException(book, "保存升级的日记页面失败，页面=" + pageV2.getTitle());
    }

    private void migrateDiaryIcon(@NonNull final BookPage pageV2, @NonNull final ReferenceEntry attach,
            @NonNull final FileTableManager fileTableManager,
            @NonNull final ObjectRelationTableManager objectRelationManager,
            @NonNull final YoObjectHelper objectHelper) {

        // A ZERO_ID icon means the page has no icon, so no attachment object is created.
        final long fileId = pageV2.getIcon();
        if (TimedKey.ZERO_ID == fileId) {
            return;// skip
        }
        final FileBookItem fileBookItem = fileTableManager.findById(pageV2.getIcon());
        if (null == fileBookItem)
            throw new BookLoadException(book, "找不到页面图标，页面=" + pageV2.getTitle());
        // The attachment object reuses the page id and the day-truncated begin time, points its
        // reference attribute at the file's object URL and is related to the file item.
        final DynamicObject attachObj = attach.clazz.buildSnapshot();

        attachObj.getObject().setId(pageV2.getKey().getId());
        attach.timeAttr.writeValue(attachObj, TimeUtil.truncateToDay(pageV2.getBeginTime()));

        attachObj.setAttribute(attach.refAttr.getCode(), UrlUtil.buildObjectUrl(book, fileBookItem.getObject()));
        objectHelper.saveObject(attachObj);
        objectRelationManager.addRelationByRef(attachObj, fileBookItem, null);
    }

    private void migrateHotelLinks(@NonNull final BookPage pageV2, @NonNull final ReferenceEntry hotel,
            @NonNull final ObjectRelationTableManager objectRelationManager,
            @NonNull final YoObjectHelper objectHelper) {

        // Looks up the hotel ids related to the old page's object. With none there is nothing to
        // create.
        final List<Long> hotelIdList = objectRelationManager
                .findRelatedIdsByKey(pageV2.getObject().getType(), pageV2.getObject().getId(),
                        "hotel");
        if (hotelIdList.isEmpty())
            return;// skip
        for (final Long hotelId : hotelIdList) {
            final DynamicObject hotelObj = objectHelper.loadObjectById("hotel", hotelId);
            if (null == hotelObj)
                throw new BookLoadException(book, "找不到日记关联的酒店，页面=" + pageV2.getTitle());

            final DynamicObject hotelRef = hotel.clazz.buildSnapshot();
            // Unlike diary and attachment objects, the hotel reference keeps the untruncated begin
            // time and gets no id from the page.
            hotel.timeAttr.writeValue(hotelRef, pageV2.getBeginTime());

            hotelRef.setAttribute(hotel.refAttr.getCode(), UrlUtil.buildObjectUrl(book, hotelObj));

            final PositionAddon hotelPositionAddon = (PositionAddon) hotelObj
                    .getObject().getEntity().findAddon("Position");
            Position3D hotelPosition;
            // When the hotel class has a position addon, the parsed position is written back
            // through the addon and the hotel's addons are saved. This keeps the hotel's position
            // in addon form after the column conversion.
            if (null != hotelPositionAddon) {
                hotelPosition = hotelPositionAddon.parse(hotelObj);
                hotelPositionAddon.writeValue(hotelObj, hotelPosition);
                objectHelper.saveAddons(hotelObj);
            } else {
                hotelPosition = Position3D.NULL;
            }

            final PositionAddon hotelRefPositionAddon = (PositionAddon) hotel.clazz.findAddon("Position");
            // The position is copied to the reference object only when both the hotel and the
            // reference class have a position addon; a Position3D.NULL is never written.
            if (null != hotelRefPositionAddon && null != hotelPositionAddon) {
                hotelRefPositionAddon.writeValue(hotelRef, hotelPosition);
            }

            objectHelper.saveObject(hotelRef);
            objectRelationManager.addRelationByRef(hotelRef, hotelObj, null);

            // With a unique datetime attribute only the first hotel gets a reference. For example,
            // three hotels give one reference and a warning, while a non-unique datetime gives
            // three references.
            if (hotel.timeAttr.getDatetimeAttr().isUnique()) {
                if (hotelIdList.size() > 1) {
                    LogUtil.warn("V2ToV3Update", "旧格式中一天有多个酒店，与旅行生活模板定义冲突，只保留第一个。页面=" + pageV2.getTitle(), null);
                }
                return;// unique day: keep the first hotel only
            }
        }
    }

    private void migrateReferences(@NonNull final BookPage pageV2, @NonNull final DocumentBook document,
            @NonNull final List<ObjectKey> referencesList,
            @NonNull final PageTableManager pageManager, @NonNull final YoObjectHelper objectHelper) {

        // A page whose document has no referrers gets no v3 page; it is still deleted by the
        // caller.
        if (referencesList.isEmpty())
            return;

        final List<ObjectKey> referencedPageList = new ArrayList<>(referencesList.size());
        final List<ObjectKey> referencedObjectList = new ArrayList<>(referencesList.size());
        // Referrers of the page type are kept apart from referrers that are other objects.
        for (final ObjectKey aKey : referencesList) {
            if (equalsLoosely(ObjectType.BOOK_PAGE.getCode(), aKey.getType())) {
                referencedPageList.add(aKey);
                continue;
            }
            referencedObjectList.add(aKey);
        }

        // Object referrers take precedence over page referrers. The first object gets the v3 page,
        // and any extra objects are only logged. For example, referrers [page A, object X, object
        // Y] give a page for X and a warning listing X and Y.
        if (referencedObjectList.size() > 0) {
            final ObjectKey aKey = referencedObjectList.get(0);
            final DynamicObject refObj = objectHelper.loadObjectById(aKey.getType(), aKey.getId());
            if (null == refObj)
                throw new BookLoadException(book, "找不到日记文档所属的对象，页面=" + pageV2.getTitle());

            if (!pageManager.insertPage(new com.melvario.yomemory.v3.book.BookPage(pageV2, refObj)))
                throw new BookLoadException(book, "创建引用对象的页面失败，页面=" + pageV2.getTitle());
            if (referencedObjectList.size() > 1) {
                LogUtil.warn("V2ToV3Update",
                        "文档被多个对象直接引用，文档=" + document.getId() + "，引用者=" + referencedObjectList, null);
            }

            return;
        }

        // With only page referrers, the document itself becomes the page's owner, and more than
        // one referrer is only logged.
        if (referencedPageList.size() > 0) {

            createDocumentPage(pageV2, document, pageManager);

            if (referencedPageList.size() > 1) {
                LogUtil.warn("V2ToV3Update",
                        "文档被多个页面直接引用，文档=" + document.getId() + "，引用者=" + referencedPageList, null);
            }

            return;
        }
    }

    private void createDocumentPage(@NonNull final BookPage pageV2, @NonNull final DocumentBook document,
            @NonNull final PageTableManager pageManager) {
        // The new v3 page pairs the old page with its document, and a failed insert aborts the
        // upgrade.
        if (!pageManager.insertPage(new com.melvario.yomemory.v3.book.BookPage(pageV2, document)))
            throw new BookLoadException(book, "创建平面文档的页面失败，页面=" + pageV2.getTitle());
    }
}
