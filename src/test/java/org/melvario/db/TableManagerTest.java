/*
 * Tests the table layer on an in-memory SQLite database. VisitTable defines the columns and a
 * unique key on author and place, VisitDao is its manager, Places turns rows into "place:score",
 * and AuthorDb lists the managers it can hand out. open() creates a new database before each test
 * and close() closes it afterwards, so ids start again at 1. Rows go in through
 * TableManager.Inserter and are then read, updated and deleted through the Querier, Updater,
 * Deleter and the manager's exists helper. Further tests cover ObjectRelationTableManager and how
 * each kind of failure is reported.
 */
package org.melvario.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.a.query.Condition;
import org.melvario.a.query.Operator;
import org.melvario.a.query.SelectBase;
import org.melvario.model.Describable;
import org.melvario.model.MapEntry;
import org.melvario.model.ObjectKey;
import org.melvario.model.ObjectType;
import org.melvario.util.CollectionUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An author's table, defined and reached the way the app's record tables are. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TableManagerTest {
    /**
     * The sequence that Owner reports, and the author id under which most rows are inserted; 9L
     * stands for another author.
     */
    private static final long AUTHOR = 7L;

    static final class VisitTable extends BaseObjectTable {
        static final ColumnDef PLACE = new ColumnDef("place", ColumnType.STRING);
        /**
         * The tests expect a row inserted with a null score to read back as 3, the default given
         * here (Shigatse:3).
         */
        static final ColumnDef SCORE = new ColumnDef("score", ColumnType.INT, false, "3", null);
        /**
         * Nullable with no default, so before any update a Condition on NOTE with a null value
         * matches all four rows.
         */
        static final ColumnDef NOTE = new ColumnDef("note", ColumnType.TEXT, true, null, null);
        static final VisitTable INSTANCE = new VisitTable();

        private VisitTable() {
            super("visit_log", ObjectType.UNKNOWN);
            addColumn(PLACE);
            addColumn(SCORE);
            addColumn(NOTE);
            // With this key, the replacesRows test expects a second Lhasa row for the same author
            // to replace the first, while another author's Lhasa row stays.
            addUniqueKey(authorGid, PLACE);
        }
    }

    /**
     * AuthorDb lists this class, and getTable returns the same instance each time it is asked for
     * it.
     */
    public static final class VisitDao extends TableManager<VisitTable> {
        public VisitDao() {
            super(VisitTable.INSTANCE);
        }
    }

    /** Reads rows as "place:score". */
    static final class Places extends CursorReader.ListReader<String> {
        Places() {
            super(VisitTable.INSTANCE);
        }

        @Override
        protected String readItem(@NonNull Map<ColumnDef, Integer> indexed, @NonNull Cursor cursor) {
            // Column positions come from the indexed map instead of fixed numbers, so the reader
            // depends on the column definitions and not on the order of the columns in the result.
            return cursor.getString(indexed.get(VisitTable.PLACE)) + ":" + cursor.getInt(indexed.get(VisitTable.SCORE));
        }
    }

    static final class Owner implements Describable<ObjectType> {
        @NonNull
        @Override
        public ObjectType getEntity() {
            return ObjectType.UNKNOWN;
        }

        @NonNull
        @Override
        public String getType() {
            return "author";
        }

        @Override
        public long getSequence() {
            return AUTHOR;
        }
    }

    static final class AuthorDb extends SqliteHelper<Owner> {
        @SuppressWarnings("unchecked")
        AuthorDb(SQLiteDatabase db) {
            // Only VisitDao and ObjectRelationTableManager are listed; asking getTable for any
            // other manager, such as UnknownDao, throws TableException.
            super(new Owner(), db, true, CollectionUtils.appendAll(new ArrayList(), VisitDao.class,
                    ObjectRelationTableManager.class));
        }

        @NonNull
        @Override
        public String getName() {
            return "AuthorDb";
        }
    }

    private AuthorDb db;
    private VisitDao dao;
    private final TableManager.Querier querier = new TableManager.Querier();

    @Before
    public void open() {
        db = new AuthorDb(SQLiteDatabase.create(null));
        dao = db.getTable(VisitDao.class);
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * Returns the new row's id, which is 1 for the first row in a fresh database and -1 when the
     * insert fails. A null score is put into the map as it is.
     */
    private long add(long author, String place, Integer score) {
        Map<ColumnDef, Object> values = new HashMap<>();
        values.put(BaseObjectTable.authorGid, author);
        values.put(VisitTable.PLACE, place);
        values.put(VisitTable.SCORE, score);
        return new TableManager.Inserter().insert(db, VisitTable.INSTANCE, values, SQLiteDatabase.CONFLICT_NONE);
    }

    private List<String> all() {
        return querier.select(dao, new Places());
    }

    @Test
    public void keepsAnAuthorsRowsThroughTheTableManager() {
        assertSame(dao, db.getTable(VisitDao.class));
        assertTrue(db.tableExists("visit_log"));
        assertTrue(dao.isEmpty());
        // Ids then run 1 Lhasa, 2 Nyingchi, 3 Shigatse, 4 Namtso, which is what the offsets and
        // ids below rely on.
        assertEquals(1, add(AUTHOR, "Lhasa", 5));
        add(AUTHOR, "Nyingchi", 4);
        add(AUTHOR, "Shigatse", null);
        add(AUTHOR, "Namtso", 2);

        // Offset 1 and limit 2 skip Lhasa and return rows 2 and 3.
        assertEquals(Arrays.asList("Nyingchi:4", "Shigatse:3"), querier.select(dao, 1, 2, new Places()));
        // Offset 3 with a limit of 0 returns the one row left, so a zero limit reads to the end.
        assertEquals(Collections.singletonList("Namtso:2"), querier.select(dao, 3, 0, new Places()));
        // Scores below 4 are Namtso 2 and Shigatse 3, sorted by score in ascending order, with
        // limit 5 more than enough.
        assertEquals(Arrays.asList("Namtso:2", "Shigatse:3"), querier.select(db,
                new SelectBase.TableSelect(VisitTable.INSTANCE).whereCompare(VisitTable.SCORE, Operator.SMALLER, 4)
                        .orderBy(VisitTable.SCORE).setLimit(5), new Places()));
        assertEquals(Arrays.asList("Lhasa:5", "Nyingchi:4"),
                querier.select(dao, new Places(), new Condition(VisitTable.SCORE, Operator.LARGER_OR_EQUAL, 4)));
        assertEquals(Integer.valueOf(1), querier.count(db, VisitTable.INSTANCE,
                new Condition(VisitTable.PLACE, Operator.LIKE, "Nam%")));
        // A condition with a null value matches rows whose note is unset; all four rows have no
        // note yet.
        assertEquals(4, querier.selectIds(dao, new Condition(VisitTable.NOTE, null)).length);
        assertTrue(dao.getExists().hasRowWith(VisitTable.PLACE, "Lhasa"));
        assertFalse(dao.getExists().hasId(9));

        assertTrue(new TableManager.Updater().updateById(db, VisitTable.INSTANCE, 2,
                MapEntry.of(VisitTable.SCORE, 5)));
        // The first condition chooses the rows and the second gives the value to set, so Namtso
        // (id 4) gets note "lake".
        assertTrue(dao.getExists().update(new Condition(VisitTable.PLACE, "Namtso"), new Condition(VisitTable.NOTE, "lake")));
        assertArrayEqualsIds(new long[]{4}, querier.selectIds(dao, new Condition(VisitTable.NOTE, "lake")));
        // Only Namtso has a score below 3; Nyingchi was raised to 5 just before.
        assertEquals(1, new TableManager.Deleter().delete(db, VisitTable.INSTANCE,
                new Condition(VisitTable.SCORE, Operator.SMALLER, 3)));
        assertEquals(Arrays.asList("Lhasa:5", "Nyingchi:5", "Shigatse:3"), all());
        // After id 4 is deleted, the test expects getLastId to report 3, the highest id left.
        assertEquals(3, dao.getLastId());
    }

    private static void assertArrayEqualsIds(long[] expected, long[] actual) {
        // JUnit's assertEquals on two long arrays compares references, so the arrays are compared
        // as strings.
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    @Test
    public void replacesRowsOnTheUniqueKeyAndKeepsOtherAuthorsRows() {
        add(AUTHOR, "Lhasa", 2);
        long others = add(9L, "Lhasa", 1);
        // The same author and place as the first row: the unique key makes this replace row 1, so
        // only the other author's Lhasa:1 and this Lhasa:4 remain.
        add(AUTHOR, "Lhasa", 4);
        assertEquals(Arrays.asList("Lhasa:1", "Lhasa:4"), all());

        assertTrue(new TableManager.Updater().updateById(db, VisitTable.INSTANCE, others,
                MapEntry.of(VisitTable.SCORE, 5)));
        // Deleting the other author's row by its id removes nothing.
        assertEquals(0, new TableManager.Deleter().delete(db, VisitTable.INSTANCE,
                new Condition(TableDefinition.ID_COLUMN, others)));
        // A delete with no condition removes one row, the author's Lhasa:4, and the other author's
        // row stays with score 1.
        assertEquals(1, new TableManager.Deleter().delete(db, VisitTable.INSTANCE));
        assertEquals(Collections.singletonList("Lhasa:1"), all());
    }

    @Test
    public void relatesObjectsBothWays() {
        ObjectRelationTableManager relations = db.getTable(ObjectRelationTableManager.class);
        ObjectKey page = new ObjectKey.DefaultObjectKey("page", 1);
        ObjectKey photo = new ObjectKey.DefaultObjectKey("photo", 5);
        ObjectKey cover = new ObjectKey.DefaultObjectKey("photo", 6);
        ObjectKey tag = new ObjectKey.DefaultObjectKey("tag", 9);
        // insertRelation returns the new row id, which is positive on success.
        assertTrue(relations.insertRelation(page, photo, null) > 0);
        relations.insertRelation(page, cover, "cover");
        relations.insertRelation(tag, photo, null);

        // Ids come back in the order the relations were inserted: photo 5, then cover 6.
        assertEquals(Arrays.asList(5L, 6L), relations.findRelatedIdsByKey("page", 1, "photo"));
        assertEquals(Arrays.asList(page, tag), relations.findRelatedObjectsById("photo", 5));
        assertEquals("cover", relations.getRelationValue("page", 1, "photo", 6));
        // A relation inserted with a null value reads back as an empty string.
        assertEquals("", relations.getRelationValue("page", 1, "photo", 5));
        try {
            // insertRelation throws DatabaseException for a pair that is already related;
            // addRelation below accepts the same pair and overwrites its value.
            relations.insertRelation(page, photo, "again");
            fail();
        } catch (DatabaseException expected) {
        }
        assertTrue(relations.addRelation(page, photo, "again"));
        assertEquals("again", relations.getRelationValue("page", 1, "photo", 5));

        assertTrue(relations.existsRelation(page, cover));
        assertTrue(relations.deleteRelation(page, cover, null));
        assertFalse(relations.existsRelation(page, cover));
        // The cover relation was already deleted, so page 1 has only its photo 5 relation left to
        // remove; tag's relation to photo 5 is kept.
        assertEquals(1, relations.deleteObjectRelations("page", 1));
        assertEquals(Collections.singletonList(tag), relations.findRelatedObjectsById("photo", 5));
    }

    @Test
    public void reportsFailuresTheWayCallersExpect() {
        try {
            db.getTable(UnknownDao.class);
            fail();
        } catch (TableException expected) {
        }
        Map<ColumnDef, Object> values = new HashMap<>();
        values.put(new ColumnDef("no_such_column", ColumnType.INT), 1);
        // Each failure is reported in its own way: an unknown column on insert returns -1, a raw
        // select on a missing table returns an empty list, and a count with an unknown column
        // throws DatabaseException.
        assertEquals(-1, new TableManager.Inserter().insert(db, VisitTable.INSTANCE, values, SQLiteDatabase.CONFLICT_NONE));
        assertTrue(querier.selectRaw(db, "SELECT * FROM no_such_table", new Places()).isEmpty());
        try {
            querier.count(db, VisitTable.INSTANCE, new Condition(new ColumnDef("no_such_column", ColumnType.INT), 1));
            fail();
        } catch (DatabaseException expected) {
        }

        db.close();
        // After close, hasRows reports false instead of throwing, while an insert throws
        // ClosedDatabaseException.
        assertFalse(dao.getExists().hasRows());
        try {
            add(AUTHOR, "Lhasa", 5);
            fail();
        } catch (ClosedDatabaseException expected) {
        }
    }

    /**
     * Has the same shape as VisitDao but is not in AuthorDb's list of managers.
     */
    public static final class UnknownDao extends TableManager<VisitTable> {
        public UnknownDao() {
            super(VisitTable.INSTANCE);
        }
    }
}
