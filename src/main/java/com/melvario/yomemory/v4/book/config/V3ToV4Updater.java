/*
 * Upgrades an encrypted book's storage from format 3 to format 4 under a backup that is restored
 * on failure and deleted afterwards. onStatusChanged runs a fixed order of steps. It first
 * rewrites two accommodation enum references in the format 3 database and drops their object
 * tables. It then switches the format version, opens the format 4 database, creates enum, addon
 * and route tables and copies old rows into them. After reopening the book context it attaches
 * one-day track ranges to diary pages and moves ratings into the format 4 rating table; the rating
 * helpers share one InsertQuery whose source select and or-replace flag each caller sets.
 */
package com.melvario.yomemory.v4.book.config;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookBackup;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.exception.BookLoadException;
import com.melvario.yomemory.common.book.gps.RouteDataTable;
import com.melvario.yomemory.common.book.gps.RouteObjTable;
import com.melvario.yomemory.common.book.gps.TransactionalManager;
import com.melvario.yomemory.common.addon.ObjectType;
import com.melvario.yomemory.v2.book.rating.RatingObjectTable;
import com.melvario.yomemory.v3.book.BookPage;
import com.melvario.yomemory.v3.book.page.BookFactoryV3;
import com.melvario.yomemory.v3.book.page.BookInfo;
import com.melvario.yomemory.v4.book.rating.RatingDao;
import com.melvario.yomemory.v4.book.rating.RatingObjTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melvario.db.ColumnDef;
import org.melvario.db.CursorReader;
import org.melvario.db.DatabaseManager;
import org.melvario.db.OrmTable;
import org.melvario.db.SqlUtils;
import org.melvario.db.TableDefinition;
import org.melvario.db.TableManager;
import org.melvario.db.TableNames;
import org.melvario.dynamic.AddonDefineTable;
import org.melvario.dynamic.AddonObjectTable;
import org.melvario.dynamic.AddonTableManager;
import org.melvario.dynamic.AttrDefineTable;
import org.melvario.dynamic.ClassDefineTable;
import org.melvario.dynamic.ClassTableManager;
import org.melvario.dynamic.DynamicObjectQuery;
import org.melvario.dynamic.DynamicTable;
import org.melvario.a.query.Alias;
import org.melvario.a.query.Condition;
import org.melvario.a.query.InsertQuery;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase;
import org.melvario.model.ClassManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.Pair;
import org.melvario.model.YoClass;
import org.melvario.addon.AddonObject;
import org.melvario.util.LogUtil;
import org.melvario.util.ObjectUtils;

public class V3ToV4Updater extends BookBackup {
    /**
     * The book goes to BookBackup, and backupBook, rollbackBook and deleteBackup act on it.
     */
    protected V3ToV4Updater(@NonNull EncryptedBook book) {
        super(book);
    }

    /**
     * fromVersion only decides whether updateDbRecord runs; null or empty skips it. A
     * BookLoadException is logged, rolled back and rethrown as is, and any other Exception is
     * wrapped in one. deleteBackup runs in every case, after the rollback when there is one.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    protected void onStatusChanged(@Nullable String fromVersion) {
        try {
            final BookFactoryV3 bookFactoryV3 = (BookFactoryV3) BookFactory.getFactory(3);
            // These checks throw Error before backupBook, and Error is not caught by the handlers
            // below, so no rollback runs for it; the finally block still calls deleteBackup.
            if (bookFactoryV3 == null) {
                throw new Error("book format 3 not register");
            }
            final com.melvario.yomemory.v4.book.config.BookFactory bookFactoryV4 = BookFactory.getFactory(4);
            if (bookFactoryV4 == null) {
                throw new Error("book format 4 not register");
            }
            // The backup is taken before the first write, so rollbackBook can restore the book
            // from any later failure.
            backupBook();
            com.melvario.yomemory.v3.book.page.BookContext contextV3 = (com.melvario.yomemory.v3.book.page.BookContext) bookFactoryV3.getStorage().getBook(book.getSequence());
            final BookInfo bookInfoV3 = contextV3.getPageStoreV3().getInfo();
            final com.melvario.yomemory.v3.book.page.BookDbManager dbManagerV3 = (com.melvario.yomemory.v3.book.page.BookDbManager) bookFactoryV3.getProvider().getWritable(book);
            // Both maps come from the format 3 database before the version switch and are later
            // matched by key against the tables the format 4 manager reports.
            final Map<YoClass, DynamicTable> oldEnums =
                    dbManagerV3.getTable(ClassTableManager.class).getClassMap();
            final Map<String, AddonObjectTable> oldLists =
                    dbManagerV3.getTable(AddonTableManager.class).getAddonTables();
            // do old book enum migration
            Exception e = migrateAccommodationEnums(dbManagerV3, contextV3.getRootNode(), oldEnums);
            // The enum step returns its failure instead of throwing, so it is wrapped here to
            // reach the rollback path.
            if (e != null) {
                throw new BookLoadException(book, "update enum failed", e);
            }
            // From here on the book reports format 4; an empty result from getBookDir after the
            // switch aborts the upgrade.
            book.setFormatVersion(4);
            if (ObjectUtils.isEmpty(BookFactory.Store.getBookDir(book, true))) {
                throw new BookLoadException(book, "update book format failed");
            }
            final BookDbManager dbManager = (BookDbManager) bookFactoryV4.getProvider().getWritable(book);
            migrateEnumEntries(oldEnums, dbManager);
            migrateDataEntries(oldLists, dbManager);
            dropLegacyFields(dbManager);
            if (!ObjectUtils.isEmpty(fromVersion)) {
                updateDbRecord(bookFactoryV4, dbManager, fromVersion);
            }
            // The cached context is evicted so that getBook builds a fresh one over the migrated
            // tables, which the diary and rating steps then use.
            bookFactoryV4.getContextFactory().evictBook(book.getSequence());
            BookContext contextV4 = bookFactoryV4.getContextFactory().getBook(book.getSequence());
            // False covers missing v3 or v4 info, a failed save and any caught exception, and
            // becomes a BookLoadException so the backup is restored.
            if (!migrateDiaryTracks(bookInfoV3, contextV4)) {
                throw new BookLoadException(book, "update diary to track failed");
            }
            migrateRatings(contextV4);
            refreshRecords(contextV4);
        } catch (BookLoadException le) {
            LogUtil.error("V3ToV4Update", "update book from v3 to v4 failed", le);
            rollbackBook();
            throw le;
        } catch (Exception e) {
            LogUtil.error("V3ToV4Update", "update book from v3 to v4 failed", e);
            rollbackBook();
            throw new BookLoadException(book, "update book from v3 to v4 failed", e);
        } finally {
            deleteBackup();
        }
    }

    /**
     * For each pair whose class and old enum table exist, one transaction reads every type code,
     * rewrites matching values in addon_obj_accommodationservice and removes the class and
     * attribute definitions; the object table is dropped only after that transaction ends
     * normally. Returns the first exception and stops, leaving later pairs untouched, or null when
     * every pair is done or skipped.
     */
    @SuppressWarnings({"unchecked"})
    private Exception migrateAccommodationEnums(@NonNull final com.melvario.yomemory.v3.book.page.BookDbManager dbManager, @NonNull final ClassManager classManager, @NonNull Map<YoClass, DynamicTable> oldEnums) {
        // do old book enum migration
        final Pair<String, String>[] accommodationFields = (new Pair[]{
                new Pair("accommodation_bike_parking", "bike_parking_attr"),
                new Pair("accommodation_bath_water", "bath_water_attr")
        });
        final TableManager.Deleter deleter = new TableManager.Deleter();
        for (Pair<String, String> field : accommodationFields) {
            final String table = field.getFirst();
            final String column = field.getSecond();
            // A missing class or enum table skips the pair, so a book without these classes passes
            // through unchanged.
            YoClass clazz = classManager.findClass(table);
            if (clazz != null) {
                DynamicTable enumTable = oldEnums.get(clazz);
                if (enumTable != null) {
                    dbManager.startTransaction();
                    try {
                        List<String> codes = new TableManager.Querier().selectRaw(dbManager, "select type_code_attr from obj_" + table, new CursorReader.ListReader(enumTable) {
                            @Override
                            protected Object readItem(@NonNull Map columnMap, @NonNull Cursor cursor) {
                                return readValue(columnMap, cursor);
                            }

                            protected String readValue(@NonNull Map<ColumnDef, Integer> columnMap, @NonNull Cursor cursor) {
                                return cursor.getString(0);
                            }
                        });
                        for (String code : codes) {
                            // codes come from the book and are quoted as SQL string literals
                            String quotedCode = code.replace("'", "''");
                            // Replaces an object URI, ending in id= concatenated with the
                            // subselect's row id, by an enum URI built from the type code. A code
                            // A'B is written as A''B, which SQL reads back as A'B. If the
                            // subselect finds no row, the concatenation is NULL and nothing
                            // matches.
                            dbManager.execSql("update addon_obj_accommodationservice set " + column + "='yomemory://enum/" + table + "/" + quotedCode + "?book=1' where " + column + "='yomemory://object/" + table + "?book=1&id=' || (select " + TableDefinition.ID_COLUMN.name + " from obj_" + table + " where type_code_attr='" + quotedCode + "')");
                        }
                        deleter.delete((DatabaseManager) dbManager, (TableDefinition) ClassDefineTable.INSTANCE, new Condition[]{new Condition(ClassDefineTable.clazzCode, table)});
                        deleter.delete((DatabaseManager) dbManager, (TableDefinition) AttrDefineTable.INSTANCE, new Condition[]{new Condition(AttrDefineTable.clazzCode, table)});
                        dbManager.markTransactionSuccessful();
                    } catch (Exception e) {
                        // Returning here still runs finally, so the transaction ends without being
                        // marked successful and the drop below is skipped.
                        return e;
                    } finally {
                        dbManager.endTransaction();
                    }
                    // Dropping after the transaction keeps the table readable by the subselects
                    // until every code is rewritten.
                    dbManager.execSql("drop table obj_" + table);
                }
            }
        }
        return null;
    }

    /**
     * Walks the classes the format 4 database defines, creating each table if needed and copying
     * rows from the format 3 table of the same YoClass. Classes only in the old map get no copy;
     * new classes without an old counterpart stay empty.
     */
    @SuppressWarnings({"unchecked"})
    private void migrateEnumEntries(@NonNull Map<YoClass, DynamicTable> oldEnums, @NonNull BookDbManager dbManager) {
        // create each enum table and migrate the old rows into it
        Map<YoClass, DynamicTable> classMap = dbManager.getTable(ClassTableManager.class).getClassMap();
        for (java.util.Map.Entry<YoClass, DynamicTable> entry : classMap.entrySet()) {
            DynamicTable enumTable = entry.getValue();
            dbManager.createTableIfMissing(enumTable);
            DynamicTable oldEnumTable = oldEnums.get(entry.getKey());
            if (oldEnumTable != null) {
                TableNames.migrateTable(dbManager, oldEnumTable, enumTable);
            }
        }
    }

    /**
     * Same pattern as migrateEnumEntries, keyed by addon code string: every format 4 addon table
     * is created if missing, and only codes also in the old map are copied.
     */
    @SuppressWarnings({"unchecked"})
    private void migrateDataEntries(@NonNull Map<String, AddonObjectTable> oldLists, @NonNull BookDbManager dbManager) {
        // create each addon table and migrate the old rows into it
        Map<String, AddonObjectTable> addonTables = dbManager.getTable(AddonTableManager.class).getAddonTables();
        for (java.util.Map.Entry<String, AddonObjectTable> entry : addonTables.entrySet()) {
            AddonObjectTable listTable = entry.getValue();
            dbManager.createTableIfMissing(listTable);
            AddonObjectTable oldListTable = oldLists.get(entry.getKey());
            if (oldListTable != null) {
                TableNames.migrateTable(dbManager, oldListTable, listTable);
            }
        }
    }

    /**
     * Gives each diary page with DynamicObject content a track addon covering the day from the
     * time the format 3 parent info reads from it. All saves share one transaction that is marked
     * successful only when every page passed.
     */
    private boolean migrateDiaryTracks(@Nullable BookInfo bookInfoV3, @NonNull BookContext contextV4) {
        if (bookInfoV3 == null || bookInfoV3.parent == null) {
            return false;
        }
        BookDbManager dbManager = contextV4.getDbManagerV4();
        final TransactionalManager gpsManager = dbManager.getCache();
        // attach a one-day track range to every diary page
        dbManager.startTransaction();
        try {
            com.melvario.yomemory.v4.book.config.BookInfo bookInfoV4 = contextV4.getInfoProvider().getInfo();
            if (bookInfoV4 == null) {
                return false;
            }
            if (bookInfoV4.trackInfo == null) {
                return false;
            }
            Iterable<BookPage> pages = dbManager.getMarkerTable().listAll();
            for (BookPage page : pages) {
                if (!DynamicObject.class.isInstance(page.getContent())) {
                    continue;
                }
                DynamicObject pObj = (DynamicObject) page.getContent();
                // readTime returns a Long; null would fail on unboxing below and land in the
                // catch, returning false. Zero or negative times mean the page gets no track.
                Long date = bookInfoV3.parent.value.readTime(pObj);
                if (date <= 0) {
                    continue;
                }
                AddonObject add = new AddonObject(bookInfoV4.trackInfo.value);
                // The range spans 24 * 60 * 60 * 1000 = 86,400,000 ms, so a page at 1,000 ms gets
                // 1,000 to 86,401,000.
                bookInfoV4.trackInfo.value.setTimeRange(add, date, date + 24 * 60 * 60 * 1000);
                pObj.putAddonObject(add);
                // One failed save ends the transaction unmarked, and the caller turns the false
                // into a rollback.
                if (!gpsManager.saveAddon(pObj, add)) {
                    return false;
                }
            }
            dbManager.markTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtil.error(getName(), "update diary to track failed", e);
            return false;
        } finally {
            dbManager.endTransaction();
        }
    }

    /**
     * Creates the route object and route data tables when missing; nothing is removed here.
     */
    private void dropLegacyFields(BookDbManager dbManager) {
        dbManager.createTableIfMissing(RouteObjTable.I);
        dbManager.createTableIfMissing(RouteDataTable.I);
    }

    /**
     * Moves old rating rows into the format 4 rating table in one transaction, then drops the old
     * table. For each addon code, overall, location and addon-host ratings are re-targeted by the
     * helpers, each removing what it copied; a final pass copies whatever old rows remain.
     * Exceptions are not caught here and reach the rollback in onStatusChanged.
     */
    @SuppressWarnings({"unchecked"})
    private void migrateRatings(@NonNull BookContext context) {
        BookDbManager dbManager = context.getDbManagerV4();
        dbManager.startTransaction();
        try {
            RatingObjectTable ratingObjectTable = dbManager.getTable(com.melvario.yomemory.v2.book.rating.RatingDao.class).getTable();
            TableManager.Deleter deleter = new TableManager.Deleter();
            // the reopened context reads, so the format 4 rating table is made here
            dbManager.createTableIfMissing(dbManager.getTable(RatingDao.class).getTable());
            // The ten insert columns fix the order every source select follows: the fifth to
            // seventh values are the new target type, target id and rating type, and the old row
            // id lands in showOrder.
            InsertQuery insertQuery = (new InsertQuery())
                    .setTable(dbManager.getTable(RatingDao.class).getTable())
                    .addColumn(RatingObjTable.authorGid)
                    .addColumn(RatingObjTable.objGid)
                    .addColumn(RatingObjTable.createTime)
                    .addColumn(RatingObjTable.modifyTime)
                    .addColumn(RatingObjTable.targetType)
                    .addColumn(RatingObjTable.targetId)
                    .addColumn(RatingObjTable.ratingType)
                    .addColumn(RatingObjTable.ratingStar)
                    .addColumn(RatingObjTable.ratingSimple)
                    .addColumn(RatingObjTable.showOrder);
            AddonDefineTable addonDefineTable = dbManager.getTable(AddonTableManager.class).getTable();
            // Distinct addon codes from the addon definitions; each names an addon table processed
            // below.
            List<String> hostType = new TableManager.Querier().selectRaw(dbManager, new SelectBase.TableSelect((TableDefinition) addonDefineTable).distinct().addColumns(new ColumnDef[]{AddonDefineTable.addonCode}).build(dbManager), new CursorReader.ListReader(addonDefineTable) {
                @Override
                protected Object readItem(@NonNull Map columnMap, @NonNull Cursor cursor) {
                    return readValue(columnMap, cursor);
                }

                protected String readValue(@NonNull Map<ColumnDef, Integer> columnMap, @NonNull Cursor cursor) {
                    return cursor.getString(0);
                }
            });
            // With target type Hotel, rating type Hotel/service yields service and Hotel/overall
            // yields $. replace acts on every occurrence, so overall inside a longer code also
            // becomes $.
            String typeCode = ObjectType.RATING.getCode();
            // strips the target type and rating type prefixes, 'overall' becomes '$'
            Alias ratingCodeAlias = new Alias("replace(replace(replace(" + RatingObjectTable.RATING_TYPE.name + ", " + RatingObjectTable.TARGET_TYPE.name + " || '/', '') , '" + typeCode + "/', ''), 'overall', '$') as " + "rating_code");
            AddonTableManager addonTables = dbManager.getTable(AddonTableManager.class);
            for (String code : hostType) {
                AddonObjectTable addonTable = addonTables.getAddonTable(code);
                if (addonTable == null) {
                    continue;
                }
                // Distinct host types carrying this addon; the helpers filter and delete by these
                // target types.
                List<String> targetType = new TableManager.Querier().selectRaw(dbManager, new SelectBase.TableSelect(addonTable).distinct().addColumns(new ColumnDef[]{AddonObjectTable.HOST_TYPE}).build(dbManager), new CursorReader.ListReader(addonTable) {
                    @Override
                    protected Object readItem(@NonNull Map columnMap, @NonNull Cursor cursor) {
                        return readValue(columnMap, cursor);
                    }

                    protected String readValue(@NonNull Map<ColumnDef, Integer> columnMap, @NonNull Cursor cursor) {
                        return cursor.getString(0);
                    }
                });
                // insertLocationRatings deletes location ratings of these host types before
                // insertRatingRows runs, so that join no longer sees them.
                insertOverallRatings(dbManager, ratingObjectTable, insertQuery, targetType);
                AddonObjectTable positionTable = addonTables.getAddonTable("Position");
                if (positionTable != null) {
                    insertLocationRatings(dbManager, ratingObjectTable, insertQuery, targetType, deleter, positionTable);
                }
                insertRatingRows(dbManager, ratingObjectTable, insertQuery, targetType, deleter, addonTable, code, ratingCodeAlias);
            }
            // After the loop, every old row still present is copied with its own target type and
            // id and the rating_code alias, with or-replace off.
            insertQuery.setValues(new SelectBase.TableSelect((TableDefinition) dbManager.getTable(com.melvario.yomemory.v2.book.rating.RatingDao.class).getTable()).addColumns(new ColumnDef[]{RatingObjectTable.authorGid}).addColumns(new ColumnDef[]{RatingObjectTable.objGid}).addColumns(new ColumnDef[]{RatingObjectTable.createTime}).addColumns(new ColumnDef[]{RatingObjectTable.modifyTime}).addColumns(new ColumnDef[]{RatingObjectTable.TARGET_TYPE}).addColumns(new ColumnDef[]{RatingObjectTable.TARGET_ID}).appendRaw(ratingCodeAlias).addColumns(new ColumnDef[]{RatingObjectTable.RATING_STAR}).addColumns(new ColumnDef[]{RatingObjectTable.RATING_SIMPLE}).addColumns(new ColumnDef[]{RatingObjectTable.ID_COLUMN}));
            insertQuery.setOrReplace(false);
            dbManager.execSql(insertQuery.sql());
            // Links where either side has the rating type code are removed.
            deleter.delete(dbManager, (TableDefinition) OrmTable.INSTANCE, new Condition(OrmTable.objBTypeColumn, typeCode));
            deleter.delete(dbManager, (TableDefinition) OrmTable.INSTANCE, new Condition(OrmTable.objATypeColumn, typeCode));
            dbManager.markTransactionSuccessful();
        } finally {
            dbManager.endTransaction();
        }
        // Reached only when no exception escaped, so the old table survives a failed copy.
        dbManager.execSql("drop table rating_obj");
    }

    /**
     * For each given code with a class table, copies ratings whose type ends in overall and whose
     * target id joins a row of that table, writing the code as target type and $ as rating type.
     * Ratings without a matching class object are not copied.
     */
    private void insertOverallRatings(@NonNull BookDbManager dbManager, @NonNull RatingObjectTable ratingObjectTable, @NonNull InsertQuery insertQuery, @NonNull List<String> hostType) {
        ClassTableManager classTableManager = dbManager.getTable(ClassTableManager.class);
        for (String code : hostType) {
            DynamicObjectQuery dynamicObjectQuery = classTableManager.getTable(code);
            if (dynamicObjectQuery == null) {
                continue;
            }
            DynamicTable objectTable = dynamicObjectQuery.getTable();
            insertQuery.setValues(new SelectBase.SelectQuery().appendColumn(ratingObjectTable, RatingObjectTable.authorGid).appendColumn(ratingObjectTable, RatingObjectTable.objGid).appendColumn(ratingObjectTable, RatingObjectTable.createTime).appendColumn(ratingObjectTable, RatingObjectTable.modifyTime).appendColumn(code).appendColumn(ratingObjectTable, RatingObjectTable.TARGET_ID).appendColumn("$").appendColumn(ratingObjectTable, RatingObjectTable.RATING_STAR).appendColumn(ratingObjectTable, RatingObjectTable.RATING_SIMPLE).appendColumn(ratingObjectTable, RatingObjectTable.ID_COLUMN).joinOn(ratingObjectTable, objectTable, new Pair[]{new Pair<>(RatingObjectTable.TARGET_ID, DynamicTable.ID_COLUMN)}).whereEquals(ratingObjectTable, RatingObjectTable.TARGET_TYPE, code).whereCompare(ratingObjectTable, RatingObjectTable.RATING_TYPE, Operator.LIKE, "%overall"));
            insertQuery.setOrReplace(true);
            dbManager.execSql(insertQuery.sql());
            Map<ColumnDef, Object> values = new HashMap<>();
            values.put(RatingObjectTable.RATING_SIMPLE, "");
            int dataType = 4;
            // The source rows are kept here with an emptied simple value. insertRatingRows later
            // deletes them.
            new TableManager.Updater().update(dbManager, ratingObjectTable, values, dataType, new Condition(RatingObjectTable.TARGET_TYPE, code), new Condition(RatingObjectTable.RATING_TYPE, Operator.LIKE, "%overall"));
        }
    }

    /**
     * Copies every rating whose type ends in location and whose target type and id match a
     * Position addon's host, re-targeting it to that Position row with rating type $. The copy
     * covers all target types, but the delete covers only the given ones, so other location
     * ratings stay for the final pass.
     */
    private void insertLocationRatings(@NonNull BookDbManager dbManager, @NonNull RatingObjectTable ratingObjectTable, @NonNull InsertQuery insertQuery, @NonNull List<String> hostType, @NonNull TableManager.Deleter deleter, @NonNull AddonObjectTable positionTable) {
        insertQuery.setValues(new SelectBase.SelectQuery().appendColumn(ratingObjectTable, RatingObjectTable.authorGid).appendColumn(ratingObjectTable, RatingObjectTable.objGid).appendColumn(ratingObjectTable, RatingObjectTable.createTime).appendColumn(ratingObjectTable, RatingObjectTable.modifyTime).appendColumn("Position").appendColumn(positionTable, AddonObjectTable.ID_COLUMN).appendColumn("$").appendColumn(ratingObjectTable, RatingObjectTable.RATING_STAR).appendColumn(ratingObjectTable, RatingObjectTable.RATING_SIMPLE).appendColumn(ratingObjectTable, RatingObjectTable.ID_COLUMN).joinOn(ratingObjectTable, positionTable, new Pair[]{new Pair<>(RatingObjectTable.TARGET_TYPE, AddonObjectTable.HOST_TYPE), new Pair<>(RatingObjectTable.TARGET_ID, AddonObjectTable.HOST_ID)}).whereCompare(ratingObjectTable, RatingObjectTable.RATING_TYPE, Operator.LIKE, "%location"));
        insertQuery.setOrReplace(true);
        dbManager.execSql(insertQuery.sql());
        for (String code : hostType) {
            deleter.delete((DatabaseManager) dbManager, (TableDefinition) ratingObjectTable, new Condition[]{new Condition(RatingObjectTable.TARGET_TYPE, code), new Condition(RatingObjectTable.RATING_TYPE, Operator.LIKE, "%location")});
        }
    }

    /**
     * Copies every old rating whose target type and id match a host in the addon table,
     * re-targeting it to that addon row under the addon code with the rating_code alias. A host
     * with two addon rows yields two copies.
     */
    private void insertRatingRows(@NonNull BookDbManager dbManager, @NonNull RatingObjectTable ratingObjectTable, @NonNull InsertQuery insertQuery, @NonNull List<String> hostType, @NonNull TableManager.Deleter deleter, @NonNull AddonObjectTable addonTable, @NonNull String code, @NonNull Alias ratingCodeAlias) {
        insertQuery.setValues(new SelectBase.SelectQuery().appendColumn(ratingObjectTable, RatingObjectTable.authorGid).appendColumn(ratingObjectTable, RatingObjectTable.objGid).appendColumn(ratingObjectTable, RatingObjectTable.createTime).appendColumn(ratingObjectTable, RatingObjectTable.modifyTime).appendColumn(code).appendColumn(addonTable, TableDefinition.ID_COLUMN).appendRaw(ratingCodeAlias).appendColumn(ratingObjectTable, RatingObjectTable.RATING_STAR).appendColumn(ratingObjectTable, RatingObjectTable.RATING_SIMPLE).appendColumn(ratingObjectTable, RatingObjectTable.ID_COLUMN).joinOn(ratingObjectTable, addonTable, new Pair[]{new Pair<>(RatingObjectTable.TARGET_TYPE, AddonObjectTable.HOST_TYPE), new Pair<>(RatingObjectTable.TARGET_ID, AddonObjectTable.HOST_ID)}));
        insertQuery.setOrReplace(false);
        dbManager.execSql(insertQuery.sql());
        String typeCode = ObjectType.RATING.getCode();
        // The ratings of each host type that the join copied are deleted, and so are its overall
        // ratings, which insertOverallRatings copied; the others are left for the final pass. ORM
        // links between that host type and ratings are deleted in both directions.
        for (String hType : hostType) {
            // Bound values are the host type, the pattern %overall and the host type again; the
            // subselect limits id matches to hosts of this addon table with that type.
            dbManager.execSql("delete from " + SqlUtils.resolveTableName(dbManager, ratingObjectTable) + " where " + RatingObjectTable.TARGET_TYPE.name + " = ? and (" + RatingObjectTable.RATING_TYPE.name + " like ? or " + RatingObjectTable.TARGET_ID.name + " in (select " + AddonObjectTable.HOST_ID.name + " from " + SqlUtils.resolveTableName(dbManager, addonTable) + " where " + AddonObjectTable.HOST_TYPE.name + " = ?))", new Object[]{hType, "%overall", hType});
            deleter.delete(dbManager, (TableDefinition) OrmTable.INSTANCE, new Condition(OrmTable.objATypeColumn, hType), new Condition(OrmTable.objBTypeColumn, typeCode));
            deleter.delete(dbManager, (TableDefinition) OrmTable.INSTANCE, new Condition(OrmTable.objATypeColumn, typeCode), new Condition(OrmTable.objBTypeColumn, Operator.LIKE, hType));
        }
    }

    /**
     * Also the log tag in migrateDiaryTracks.
     */
    @Override
    @NonNull
    public String getName() {
        return "V3ToV4Update";
    }
}
