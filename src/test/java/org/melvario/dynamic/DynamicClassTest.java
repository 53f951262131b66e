/*
 * Tests a book's own classes on an in-memory SQLite database. BookDb opens the database the way a
 * book's is opened, ClassTableManager stores class definitions parsed from JSON, and
 * YoObjectHelper saves and loads objects with their values as strings. Most tests write through
 * one BookDb and then construct another over the same SQLiteDatabase, so that a fresh load has to
 * find the definitions and objects. The cases cover class and addon upgrades, rows of a format 2
 * book, attributes given as a list, text search, and the parsing of value type codes. App is the
 * Robolectric application and passes itself to ObjectType when it is created.
 */
package org.melvario.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.addon.AddonDefine;
import org.melvario.addon.AddonException;
import org.melvario.addon.AddonObject;
import org.melvario.addon.BaseAddon;
import org.melvario.app.YoApplication;
import org.melvario.db.ObjectQueryTable;
import org.melvario.db.ObjectRelationTableManager;
import org.melvario.db.TableCallbacks;
import org.melvario.model.AttributeDefinition;
import org.melvario.model.ClassDefine;
import org.melvario.model.ClassManager;
import org.melvario.model.Describable;
import org.melvario.model.DynamicObject;
import org.melvario.model.Entity;
import org.melvario.model.MutableObject;
import org.melvario.model.ObjectType;
import org.melvario.model.TypeDescriptor;
import org.melvario.model.ValueType;
import org.melvario.model.YoClass;
import org.melvario.util.ChangeDispatcher;
import org.melvario.util.CollectionUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A book's own classes: their attribute definitions are stored, read back, and objects keep typed values. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DynamicClassTest.App.class)
public class DynamicClassTest {
    private static final long AUTHOR = 7L;
    private static final long BOOK = 31L;
    /**
     * Five attributes: price is an INT that defaults to "0" and cannot be null, and tags is an
     * array of TEXT with valueLimit1 "5". The upgrade test adds a sixth.
     */
    private static final String SPOT = "{\"name\":\"景点\",\"desc\":\"去过的地方\",\"abilities\":[],\"attribute\":{"
            + "\"price\":{\"name\":\"票价\",\"valueTypeCode\":\"INT\",\"defaultValue\":\"0\",\"showOrder\":1},"
            + "\"rating\":{\"name\":\"评分\",\"valueTypeCode\":\"REAL\",\"allowNull\":true,\"showOrder\":2},"
            + "\"open\":{\"name\":\"开放\",\"valueTypeCode\":\"BOOL\",\"showOrder\":3},"
            + "\"tags\":{\"name\":\"标签\",\"valueTypeCode\":\"ARRAY:TEXT\",\"allowNull\":true,\"valueLimit1\":\"5\",\"showOrder\":4},"
            + "\"note\":{\"name\":\"备注\",\"valueTypeCode\":\"TEXT\",\"allowNull\":true,\"showOrder\":5}}}";

    /** ValueType names come from the framework's strings, as YomApp provides them. */
    public static class App extends YoApplication {
        @Override
        public void onCreate() {
            super.onCreate();
            // Runs after the base onCreate so that ObjectType gets the application once the
            // application is set up.
            ObjectType.setApplication(this);
        }

        @NonNull
        @Override
        public String getServerUrl() {
            return "";
        }

        @NonNull
        @Override
        public String getVersionName() {
            return "test";
        }

        @Override
        public ChangeDispatcher getConfig() {
            return null;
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

    static final class Book implements Entity {
        @NonNull
        @Override
        public String getType() {
            return "book";
        }

        @Override
        public long getSequence() {
            // The book sequence that the tests also pass to upgradeClass and upgradeAddon.
            return BOOK;
        }
    }

    /** Opened the way a book's database is: tables listed, class manager attached, classes loaded. */
    static final class BookDb extends ClassDatabase<Owner, Book> {
        /**
         * One helper per BookDb; getStore and getDefinitions both go through it.
         */
        private final YoObjectHelper helper = new YoObjectHelper(this);

        BookDb(SQLiteDatabase db) {
            // Level 4 unless a test asks for level 2.
            this(db, 4);
        }

        @SuppressWarnings("unchecked")
        BookDb(SQLiteDatabase db, int level) {
            super(new Owner(), new Book(), db, true, CollectionUtils.appendAll(new ArrayList(),
                    ObjectRelationTableManager.class, ClassTableManager.class, AttrTableManager.class,
                    AddonTableManager.class, AddonConfigTableManager.class));
            // Steps run in a set order: the schema comes from the class manager of the given
            // level, the addon tables are created if missing, the database is refreshed, addon
            // tables are loaded, and dynamic classes are loaded last. Because each constructor
            // runs the whole load, a new BookDb sees everything an earlier one stored in the same
            // SQLiteDatabase.
            setSchema(ClassManager.getInstance(level, this));
            createTableIfMissing(AddonDefineTable.INSTANCE);
            createTableIfMissing(AddonConfigTable.INSTANCE);
            refresh(true);
            getTable(AddonTableManager.class).loadAddonTables();
            getTable(ClassTableManager.class).loadDynamicClasses();
        }

        @Nullable
        @Override
        public ObjectQueryTable getStore(@NonNull String type) {
            return helper.getQuery(type);
        }

        @Override
        public YoObjectHelper getDefinitions() {
            return helper;
        }

        @NonNull
        @Override
        public String getName() {
            return "BookDb";
        }
    }

    private SQLiteDatabase sqlite;

    @Before
    public void open() {
        // Each test gets a new in-memory database, which all the BookDbs built in that test share.
        sqlite = SQLiteDatabase.create(null);
    }

    private static ClassDefine define(String code, String json) {
        // The JSON holds no class code, so accept supplies it after parsing.
        ClassDefine define = new Gson().fromJson(json, ClassDefine.class);
        define.accept(code);
        return define;
    }

    @Test
    public void storesClassesAndObjectsWithTypedValues() {
        BookDb db = new BookDb(sqlite);
        // upgradeClass returns the stored class, and it is non-null for a class that is new to the
        // book.
        assertNotNull(db.getTable(ClassTableManager.class).upgradeClass(BOOK, define("spot", SPOT)));

        BookDb reopened = new BookDb(sqlite);
        YoClass spot = reopened.getClassManager().findClass("spot");
        assertNotNull(spot);
        // A class is found by its display name as well as by its code.
        assertEquals(spot, reopened.getClassManager().findClass("景点"));
        AttributeDefinition price = spot.findAttribute("price");
        AttributeDefinition tags = spot.findAttribute("tags");
        assertEquals(ValueType.INT, price.getValueType());
        assertEquals("0", price.getDefaultValue());
        // The JSON gives price no allowNull, so it reads as false.
        assertFalse(price.isAllowNull());
        assertEquals(ValueType.ARRAY, tags.getValueType());
        // "ARRAY:TEXT" is split into the container type ARRAY and the entry type TEXT.
        assertEquals(ValueType.TEXT, tags.getEntryType());
        assertEquals("5", tags.getValueLimit1());
        assertTrue(tags.isAllowNull());
        assertEquals(4, tags.getShowOrder());

        Map<String, String> values = new HashMap<>();
        values.put("price", "35");
        values.put("rating", "4.5");
        values.put("open", "true");
        values.put("tags", "[\"雪山\",\"湖\"]");
        // Values are given as strings, with no addon values; note is left out and may be null.
        DynamicObject lake = spot.createFromMaps(values, null);
        YoObjectHelper helper = reopened.getDefinitions();
        assertTrue(helper.saveObject(lake));

        DynamicObject read = helper.loadObjectById("spot", lake.getObject().getId());
        assertEquals("35", read.getAttribute(price));
        assertEquals("4.5", read.getAttribute(spot.findAttribute("rating")));
        // The boolean "true" is stored and read back as "1".
        assertEquals("1", read.getAttribute(spot.findAttribute("open")));
        assertEquals("[\"雪山\",\"湖\"]", read.getAttribute(tags));
        assertEquals(1, helper.queryAll("spot").size());
        // An id with no stored object gives null rather than throwing.
        assertNull(helper.loadObjectById("spot", lake.getObject().getId() + 1));

        // the device's language changes to one that writes other digits
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            // A new BookDb reloads under the Arabic locale, and the stored number must still read
            // as "35" in ASCII digits.
            assertEquals("35", new BookDb(sqlite).getDefinitions().loadObjectById("spot", lake.getObject().getId())
                    .getAttribute(price));
        } finally {
            // Restored in finally so that a failed assertion does not leave later tests under the
            // Arabic locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void upgradingAClassKeepsItsObjectsAndUnknownAbilitiesAreRefused() {
        BookDb db = new BookDb(sqlite);
        ClassTableManager classes = db.getTable(ClassTableManager.class);
        YoClass spot = classes.upgradeClass(BOOK, define("spot", SPOT));
        // Saved with only price, before the class gains altitude.
        DynamicObject lake = spot.createFromMaps(Collections.singletonMap("price", "35"), null);
        assertTrue(db.getDefinitions().saveObject(lake));

        // Puts altitude first in the attribute map, an INT with no default and the same showOrder
        // 5 as note.
        String upgrade = SPOT.replace("\"attribute\":{",
                "\"attribute\":{\"altitude\":{\"name\":\"海拔\",\"valueTypeCode\":\"INT\",\"showOrder\":5},");
        YoClass upgraded = classes.upgradeClass(BOOK, define("spot", upgrade));
        assertNotNull(upgraded);
        // An upgrade keeps the class's id.
        assertEquals(spot.getId(), upgraded.getId());
        try {
            // An ability that names no known addon throws AddonException, and hotel is not stored
            // (checked at the end).
            classes.upgradeClass(BOOK, define("hotel", "{\"name\":\"酒店\",\"abilities\":[\"NoSuchAbility\"]}"));
            fail();
        } catch (AddonException expected) {
        }

        BookDb reopened = new BookDb(sqlite);
        YoClass read = reopened.getClassManager().findClass("spot");
        assertEquals(ValueType.INT, read.findAttribute("altitude").getValueType());
        assertEquals(6, read.getAttributes().size());
        DynamicObject kept = reopened.getDefinitions().loadObjectById("spot", lake.getObject().getId());
        assertEquals("35", kept.getAttribute(read.findAttribute("price")));
        // An object saved before altitude existed reads "0" for it.
        assertEquals("0", kept.getAttribute(read.findAttribute("altitude")));
        assertNull(reopened.getClassManager().findClass("hotel"));
    }

    @Test
    public void readsTheAttributesOfAFormat2Book() {
        BookDb db = new BookDb(sqlite, 2);
        // The level 2 BookDb does not create this table, so the test creates it before writing the
        // rows.
        db.createTableIfMissing(AttrDefineTable.INSTANCE);
        // the rows as an installed format 2 book holds them, with no show_order column
        sqlite.execSQL("INSERT INTO clazz_define(clazz_code, clazz_name, clazz_desc, clazz_ability) VALUES ('spot', '景点', '', '')");
        sqlite.execSQL("INSERT INTO attr_define(clazz_code, attr_code, attr_name, value_type, default_value) VALUES ('spot', 'price', '票价', 'INT', '0')");

        // A fresh level 2 BookDb must read the class and its price type from these rows.
        YoClass spot = new BookDb(sqlite, 2).getClassManager().findClass("spot");
        assertEquals(ValueType.INT, spot.findAttribute("price").getValueType());
    }

    @Test
    public void takesTheAttributesOfAClassThatListsThem() {
        // a define of an older template: its attributes as a list, with no attribute map
        YoClass spot = new BookDb(sqlite).getTable(ClassTableManager.class).upgradeClass(BOOK, define("spot",
                "{\"name\":\"景点\",\"abilities\":[],\"attributes\":[{\"code\":\"price\",\"name\":\"票价\",\"valueTypeCode\":\"INT\",\"showOrder\":1}]}"));
        // The attribute from the list is found by its code with its type parsed.
        assertEquals(ValueType.INT, spot.findAttribute("price").getValueType());
    }

    private static void save(BookDb db, YoClass clazz, String price, String note) {
        Map<String, String> values = new HashMap<>();
        values.put("price", price);
        // Only price and note are set; the other attributes fall back to their defaults or to
        // null.
        values.put("note", note);
        assertTrue(db.getDefinitions().saveObject(clazz.createFromMaps(values, null)));
    }

    @Test
    public void searchesTextAndNumbersOfTheAcceptedClasses() {
        BookDb db = new BookDb(sqlite);
        ClassTableManager classes = db.getTable(ClassTableManager.class);
        YoClass spot = classes.upgradeClass(BOOK, define("spot", SPOT));
        // The same definition with only the display name changed, so both classes have price and
        // note.
        YoClass hotel = classes.upgradeClass(BOOK, define("hotel", SPOT.replace("景点", "酒店")));
        save(db, spot, "35", "纳木错湖边");
        save(db, spot, "200", "布达拉宫");
        save(db, hotel, "350", "湖景房");

        // Results are keyed by class code, with one reference per matching object; "湖" is in one
        // note of each class.
        Map<String, List<TableCallbacks.TableRef>> hits = classes.query("湖", null, null);
        assertEquals(1, hits.get("spot").size());
        assertEquals(1, hits.get("hotel").size());
        // Counts classes, not rows: spot matches through price 35, and hotel only through price
        // 350.
        assertEquals(2, classes.query("35", null, null).size());
        // No saved object has tags, and no note contains "雪".
        assertTrue(classes.query("雪", null, null).isEmpty());
        save(db, hotel, "420", "Mary's Inn");
        // A search text containing an apostrophe must still match, and must not break the query.
        assertEquals(1, classes.query("Mary's", null, null).get("hotel").size());

        final TypeDescriptor onlySpots = spot;
        // Accepts every object but only the spot type, so hotel's hit on "湖" is dropped.
        TableCallbacks.Filter filter = new TableCallbacks.Filter() {
            @Override
            public boolean accepts(@NonNull MutableObject.MutableObjectHolder ref) {
                return true;
            }

            @Override
            public boolean accepts(@NonNull TypeDescriptor type) {
                return onlySpots.equals(type);
            }
        };
        assertEquals(Collections.singleton("spot"), classes.query("湖", filter, null).keySet());
    }

    private static AddonDefine addon(String json) {
        AddonDefine define = new Gson().fromJson(json, AddonDefine.class);
        // Every addon in this file gets the code "visit", which the spot class names as its
        // ability.
        define.accept("visit");
        return define;
    }

    @Test
    public void keepsAddonValuesAcrossAnAddonUpgrade() {
        String visit = "{\"name\":\"到访\",\"attribute\":{"
                + "\"companion\":{\"name\":\"同伴\",\"valueTypeCode\":\"TEXT\",\"allowNull\":true,\"showOrder\":1}}}";
        BookDb db = new BookDb(sqlite);
        AddonTableManager addons = db.getTable(AddonTableManager.class);
        assertNotNull(addons.upgradeAddon(BOOK, addon(visit)));
        // Refreshed so that the class upgrade that follows can find the new visit addon.
        db.refresh(true);
        YoClass spot = db.getTable(ClassTableManager.class).upgradeClass(BOOK,
                define("spot", SPOT.replace("\"abilities\":[]", "\"abilities\":[\"visit\"]")));
        // Addon values are keyed first by addon code, then by attribute code.
        Map<String, Map<String, String>> addonValues = new HashMap<>();
        addonValues.put("visit", Collections.singletonMap("companion", "阿旺"));
        DynamicObject lake = spot.createFromMaps(Collections.singletonMap("price", "35"), addonValues);
        assertTrue(db.getDefinitions().saveObject(lake));

        // The upgrade adds cost, an INT with showOrder 2, after companion and moves companion to
        // showOrder 3.
        assertNotNull(addons.upgradeAddon(BOOK, addon(visit.replace("}}}",
                "},\"cost\":{\"name\":\"花费\",\"valueTypeCode\":\"INT\",\"showOrder\":2}}}")
                .replace("\"showOrder\":1", "\"showOrder\":3"))));
        // the upgraded addon's new attribute is saved in the same session
        db.refresh(true);
        YoClass upgraded = db.getTable(ClassTableManager.class).upgradeClass(BOOK,
                define("spot", SPOT.replace("\"abilities\":[]", "\"abilities\":[\"visit\"]")));
        addonValues.put("visit", Collections.singletonMap("cost", "80"));
        // hill sets only cost in the upgraded addon, leaving companion unset.
        DynamicObject hill = upgraded.createFromMaps(Collections.singletonMap("price", "20"), addonValues);
        assertTrue(db.getDefinitions().saveObject(hill));

        BookDb reopened = new BookDb(sqlite);
        YoClass read = reopened.getClassManager().findClass("spot");
        BaseAddon readAddon = read.findAddon("visit");
        // After reloading, companion has the order from the upgraded addon.
        assertEquals(3, readAddon.findAttribute("companion").getShowOrder());
        AddonObject values = reopened.getDefinitions().loadObjectById("spot", lake.getObject().getId())
                .getAddonObject("visit");
        assertEquals("阿旺", values.getValue(readAddon.findAttribute("companion")));
        // lake was saved before cost existed and reads "0" for it.
        assertEquals("0", values.getValue(readAddon.findAttribute("cost")));
        // Addon values are searched too: "阿旺" finds the spot object.
        assertEquals(1, reopened.getTable(ClassTableManager.class).query("阿旺", null, null).get("spot").size());
    }

    @Test
    public void readsValueTypeCodes() {
        // Neither "DICT" nor a plain "INT" parses as a container type.
        assertNull(ValueType.parseContainerType("DICT"));
        assertNull(ValueType.parseContainerType("INT"));
        assertNull(ValueType.fromString("MONEY"));
        assertEquals(ValueType.TEXT, ValueType.fromStringOr("MONEY", ValueType.TEXT));
        // Booleans are formatted as digits, so "false" becomes "0", just as "true" was stored as
        // "1".
        assertEquals("0", ValueType.formatValue(ValueType.BOOL, "false"));
        try {
            // UNKNOWN has no kind, and toKind throws IllegalArgumentException for it.
            ValueType.toKind(ValueType.UNKNOWN);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
