package com.melvario.yomemory.v4.book.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.context.RatingManager;
import com.melvario.yomemory.common.rating.RatingRecord;
import com.melvario.yomemory.common.rating.RatingValue;
import com.melvario.yomemory.v2.book.rating.RatingDao;
import com.melvario.yomemory.v3.book.page.FormatBooks;
import com.melvario.yomemory.v4.book.rating.RatingConfig.Kind;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.model.ObjectDescriptor;
import org.robolectric.RobolectricTestRunner;

/** A template's rating config on a format 4 book: its items, star maps and weights; a format 2 book's ratings. */
@RunWith(RobolectricTestRunner.class)
public class RatingConfigTest {

    private static String template(final String name, final String taste) {
        return FormatBooks.template(name, "rating.json", "{\"formatVersion\":{\"sn\":4,\"code\":\"4\"},"
                + "\"rating\":{\"diary\":{\"name\":\"日记\",\"star\":{\"1\":\"差\",\"2\":\"好\"},"
                + "\"item\":{\"taste\":{\"name\":\"口味\",\"star\":" + taste + "},"
                + "\"view\":{\"name\":\"景色\",\"star\":{\"1\":\"差\"}}},"
                + "\"weight\":{\"$taste\":3,\"#price\":2,\"@Time\":1,\"taste\":5}}}}");
    }

    @Test
    public void templateRatingsAreTakenSavedAndReadBack() throws Exception {
        final BookAccessor book = FormatBooks.edit(4, 14);
        final RatingManager<?, ?, ?, ?> ratings = book.getBookFile();
        assertTrue(ratings.loadRatingConfig(template("r", "{\"1\":\"差\",\"2\":\"中\",\"3\":\"好\"}"),
                book.getBookConfig()));
        ratings.saveConfig();

        ratings.loadConfig();
        final RatingConfig diary = (RatingConfig) ratings.getRatingByKey("diary");
        // items keep the order they are declared in
        assertEquals(1, diary.findItem("view").getShowOrder());
        assertSame(diary.findItem("taste"), diary.findItemByOrder(0));
        assertEquals("中", diary.findItem("taste").buildStarMap().get(2));
        // each weight goes to the kind its prefix names; a key without one is left out
        assertEquals(3, diary.getWeight(Kind.RATING_ITEM, "taste"));
        assertEquals(2, diary.getWeight(Kind.OBJECT_ATTR, "price"));
        assertEquals(1, diary.getWeight(Kind.ADDON_OBJECT, "Time"));
        assertEquals(0, diary.getWeight(Kind.OBJECT_ATTR, "taste"));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deletedRatingsOfAFormat2BookAreGone() {
        final BookAccessor book = FormatBooks.edit(2, 12);
        final RatingManager.RatingStore store = book.getBookFile().getRatingStore();
        final ObjectDescriptor spot = ObjectDescriptor.ObjectDescriptors.fromTypeAndId("spot", 5);
        final RatingRecord total = store.createRecord(100, 12, "overall", spot, new RatingValue(4, "好"));
        final LinkedHashMap items = new LinkedHashMap();
        items.put("rating/spot/taste", store.createRecord(100, 12, "rating/spot/taste", spot, new RatingValue(3, "中")));
        // the rating editor saves the overall rating through removeRecord
        assertTrue(store.removeRecord(total) && store.saveRecords(spot, total, items));

        assertTrue(store.deleteRecords(spot));
        assertNull(book.getBookConfig().getTable(RatingDao.class).findByRating(5, "rating/spot/taste"));
        // and the object can be rated again
        assertTrue(store.removeRecord(store.createRecord(100, 12, "overall", spot, new RatingValue(2, "差"))));
    }

    @Test
    public void starMapsMustCountFromOneToAtMostFive() throws Exception {
        final BookAccessor book = FormatBooks.edit(4, 14);
        final RatingManager<?, ?, ?, ?> ratings = book.getBookFile();
        // a gap, a sixth star, a word for a number, and no stars at all are refused
        for (String stars : new String[]{"{\"1\":\"差\",\"3\":\"好\"}", "{\"1\":\"差\",\"6\":\"好\"}",
                "{\"一\":\"差\"}", "null"}) {
            assertFalse(stars, ratings.loadRatingConfig(template("bad", stars), book.getBookConfig()));
        }
        // and leave the book's ratings as they were
        assertEquals(null, ratings.getRatingByKey("diary"));
    }
}
