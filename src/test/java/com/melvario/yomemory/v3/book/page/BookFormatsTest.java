/*
 * Uses FormatBooks to make editable books of format 2, 3 or 4 under a given sequence id. The tests
 * check that BookFactory hands each book to the BookType of its format, and that taken page titles
 * get numbered. They also check that createException converts a book to a template's format,
 * returning null on success and a non-null value on failure, with the book left as it was. Each
 * upgrade test follows the same order: build the book and its pages, get its EncryptedBook from
 * BookFactory.Store, release the open book, convert, then reopen it with openBookContext to check
 * the result.
 */
package com.melvario.yomemory.v3.book.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melvario.yomemory.common.book.BookAccessor;
import com.melvario.yomemory.common.book.BookPage;
import com.melvario.yomemory.common.book.EncryptedBook;
import com.melvario.yomemory.common.book.context.BookFactory;
import com.melvario.yomemory.common.book.context.BookSaver;
import com.melvario.yomemory.common.book.context.BookType;
import com.melvario.yomemory.common.book.context.PageType;
import com.melvario.yomemory.common.rating.RatingValue;
import com.melvario.yomemory.v2.book.rating.RatingDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvario.a.query.SelectStatement;
import org.melvario.cache.FileUtils;
import org.melvario.db.BaseObjectTable;
import org.melvario.db.ColumnType;
import org.melvario.db.OmhTable;
import org.melvario.db.TableManager;
import org.melvario.model.DynamicObject;
import org.melvario.model.MapEntry;
import org.melvario.model.ObjectDescriptor;
import org.robolectric.RobolectricTestRunner;

/** Books of formats 2, 3 and 4: found by their format, their pages, and the upgrades to the default format. */
@RunWith(RobolectricTestRunner.class)
public class BookFormatsTest {

    /**
     * The plain page type's name is used as the page-type argument in every createPage and
     * resolveContent call.
     */
    private static final String PLAIN = PageType.PLAIN_TYPE.getName();

    /** A template that brings a dated day class with the addons given, as the conversion asks for one. */
    private static String dayTemplate(final String name, final String defaultPageType, final String addons) {
        // Shared version header with format sn 3. It is left without its closing brace so that
        // tag.json can add its clazz block while renderer.json closes it at once.
        final String version = "{\"formatVersion\":{\"sn\":3,\"code\":\"3\"},\"editVersion\":{\"sn\":1,\"code\":\"0.1.0\"}";
        // Builds a template with three files: tag.json declares one class, diary, whose abilities
        // list is the raw addons text and whose only attribute is a nullable TEXT note;
        // renderer.json holds only the version; book_config.json sets the default page type. For
        // example, addons "\"Time\",\"Track\"" gives the list ["Time","Track"], and an empty
        // string gives an empty list.
        return FormatBooks.template(name,
                "tag.json", version + ",\"clazz\":{\"diary\":{\"name\":\"日记\",\"abilities\":[" + addons + "],"
                        + "\"attribute\":{\"note\":{\"name\":\"内容\",\"valueTypeCode\":\"TEXT\",\"allowNull\":true,\"showOrder\":1}}}}}",
                "renderer.json", version + "}",
                "book_config.json", "{\"default_page_type\":\"" + defaultPageType + "\"}");
    }

    @Test
    public void eachFormatOpensItsBooksThroughItsOwnType() {
        for (int format = 2; format <= 4; format++) {
            // Sequences 22, 23 and 24 give each format's book its own id.
            final long sequence = 20 + format;
            final BookType type = BookFactory.getFactory(format);
            assertEquals(format, type.getId());
            final BookAccessor edited = FormatBooks.edit(format, sequence);
            assertNotNull("format " + format, edited.getPageStore().createPage(PLAIN, "第一天", "", 0, null));

            // Looking a book up by its sequence returns the same BookType instance as looking it
            // up by format.
            assertSame(type, BookFactory.getBookFactory(sequence));
            final BookAccessor opened = BookFactory.openBookContext(sequence);
            assertSame(type, opened.getStore().getOwner());
            // The page is found by title after the book is reopened, so it was stored, not only
            // held by the editing accessor.
            assertEquals("第一天", opened.getBookConfig().getPageBook().search("第一天").get(0).getTitle());
        }
        // No type exists for format 5, so the lookup returns null.
        assertNull(BookFactory.getFactory(5));
    }

    @Test
    public void takenPageTitlesAreNumbered() {
        final PageType<?, ?> pages = FormatBooks.edit(3, 13).getPageStore();
        // An untaken title comes back unchanged.
        assertEquals("第一天", pages.resolveContent(PLAIN, "第一天", null));
        pages.createPage(PLAIN, "第一天", "", 0, null);
        // Once 第一天 exists, the next candidate is numbered from 1 in format 3.
        assertEquals("第一天-1", pages.resolveContent(PLAIN, "第一天", null));
        // with no title the page type's name is numbered
        assertEquals(PLAIN + "-1", pages.resolveContent(PLAIN, "", null));
        // format 2 numbers from 0
        final PageType<?, ?> pages2 = FormatBooks.edit(2, 12).getPageStore();
        pages2.createPage(PLAIN, "第一天", "", 0, null);
        // A format-2 book given the same taken title gets the suffix -0 instead.
        assertEquals("第一天-0", pages2.resolveContent(PLAIN, "第一天", null));
    }

    @Test
    public void upgradesTakeAFormat2BookThroughFormat3ToTheDefaultFormatWithItsPages() {
        FormatBooks.edit(2, 12).getPageStore().createPage(PLAIN, "第一天", "", 0, null);
        final EncryptedBook book = BookFactory.Store.findBook(12, false);
        BookFactory.releaseBook(12);

        // A null result means the conversion to format 3 succeeded; the template's default page
        // type is diary, carrying the Time addon.
        assertNull(BookFactory.getFactory(3).createException(book, dayTemplate("day3", "diary", "\"Time\"")));
        // The same EncryptedBook object now reports format 3, without being looked up again.
        assertEquals(3, book.getFormatVersion());
        BookAccessor opened = BookFactory.openBookContext(12);
        assertSame(BookFactory.getFactory(3), opened.getStore().getOwner());
        // The page is carried over once, not duplicated by the conversion.
        assertEquals(1, opened.getBookConfig().getPageBook().search("第一天").size());
        // The diary class declared by the template is now in the book's class tree.
        assertNotNull(opened.getRootNode().findClass("diary"));

        // format 4 days also keep a track
        assertNull(BookFactory.getDefaultFactory().createException(book,
                dayTemplate("day4", "diary", "\"Time\",\"Track\"")));
        // The default factory converts the book to format 4, and the next lines expect it to be
        // the owner of the reopened book.
        assertEquals(4, book.getFormatVersion());
        opened = BookFactory.openBookContext(12);
        assertSame(BookFactory.getDefaultFactory(), opened.getStore().getOwner());
        assertEquals(1, opened.getBookConfig().getPageBook().search("第一天").size());
    }

    @Test
    public void upgradeRecordsThePublishedObjectsOfTheBook() {
        final BookAccessor edited = FormatBooks.edit(2, 12);
        final BookPage page = edited.getPageStore().createPage(PLAIN, "第一天", "", 0, null);
        // an installed book's page keeps the global id it was published under
        new TableManager.Updater().updateById(edited.getBookConfig(), edited.getBookConfig().getPageBook().getTable(),
                page.getObject().getId(), MapEntry.of(BaseObjectTable.objGid, 77L));
        // The book is looked up only after the gid update, so the converted book holds the page
        // with gid 77.
        final EncryptedBook book = BookFactory.Store.findBook(12, false);
        BookFactory.releaseBook(12);

        assertNull(BookFactory.getFactory(3).createException(book, dayTemplate("day3", "diary", "\"Time\"")));
        // queryValue returns 0L when no gid row is found, so reading 77 shows that the conversion
        // recorded the page's published gid in the omh table.
        assertEquals(Long.valueOf(77L), BookFactory.openBookContext(12).getBookConfig().queryValue(ColumnType.ID,
                new SelectStatement(OmhTable.INSTANCE).setTarget(OmhTable.objGid), 0L));
    }

    @Test
    public void upgradeKeepsTheRatingsOfAnObjectMadeBeforeItsClassTookAnAddon() throws Exception {
        final BookAccessor edited = FormatBooks.edit(3, 13);
        // The format-3 saver writes the template's objects into the book; the same saver is used
        // again for the updated template below.
        final BookSaver saver = BookFactory.getFactory(3).getTaskFactory();
        saver.saveObjects(edited.getBookConfig(), dayTemplate("day3", "diary", "\"Time\""));
        // The early diary is saved before the class has the visit addon, so it has no visit row.
        final DynamicObject early = edited.getRootNode().findClass("diary").buildSnapshot();
        assertTrue(edited.getBookConfig().getCache().saveObject(early));
        // a template update gives the class an addon of the book's own: a day saved since has a row of it, the earlier one none
        final String visit = dayTemplate("visit3", "diary", "\"Time\",\"visit\"");
        // Rewrites visit3's tag.json to declare a visit addon of the book's own just before the
        // clazz block; template returns a folder path, so tag.json is read from inside it.
        FormatBooks.template("visit3", "tag.json", FileUtils.TextFile.readText(visit + "/tag.json").replace(",\"clazz\"",
                ",\"addon\":{\"visit\":{\"name\":\"到访\",\"attribute\":{}}},\"clazz\""));
        saver.saveObjects(edited.getBookConfig(), visit);
        // Both the objects and the book config are saved from the updated template, so the book's
        // diary class now lists visit.
        saver.saveBookConfig(edited.getBook(), visit, edited.getBookConfig());
        assertTrue(edited.getBookConfig().getCache().saveObject(edited.getRootNode().findClass("diary").buildSnapshot()));
        // The early object's id is used as both target arguments of saveForTarget.
        final long id = early.getObject().getId();
        final RatingDao ratings = edited.getBookConfig().getTable(RatingDao.class);
        // Two ratings on the early diary: overall 3 with comment 不错, and taste 4 with comment 好吃.
        assertTrue(ratings.saveForTarget("diary", id, id, "rating/diary/overall", new RatingValue(3, "不错")));
        assertTrue(ratings.saveForTarget("diary", id, id, "rating/diary/taste", new RatingValue(4, "好吃")));
        // The book is released before the conversion, as in the other upgrade tests.
        BookFactory.releaseBook(13);

        assertNull(BookFactory.getDefaultFactory().createException(edited.getBook(),
                dayTemplate("day4", "diary", "\"Time\",\"Track\"")));
        final com.melvario.yomemory.v4.book.rating.RatingDao upgraded = BookFactory.openBookContext(13).getBookConfig()
                .getTable(com.melvario.yomemory.v4.book.rating.RatingDao.class);
        // The taste rating keeps its score of 4 after the conversion to the format-4 rating table.
        assertEquals(4, upgraded.findRating(ObjectDescriptor.ObjectDescriptors.fromTypeAndId("diary", id), "taste")
                .getRatingValue().getScore());
        // The overall rating's comment 不错 is expected as the object's main rating.
        assertEquals("不错", upgraded.findMainRating("diary", id).getRatingValue().getComment());
    }

    @Test
    public void aBookWithoutDiaryPagesUpgradesThroughATemplateWithoutADatedDay() {
        FormatBooks.edit(2, 12).getPageStore().createPage(PLAIN, "第一天", "", 0, null);
        final EncryptedBook book = BookFactory.Store.findBook(12, false);
        BookFactory.releaseBook(12);

        // the default page type has no Time addon, which only diary pages need
        assertNull(BookFactory.getFactory(3).createException(book, dayTemplate("day3", "diary", "")));
        // With an empty abilities list the conversion still reaches format 3.
        assertEquals(3, book.getFormatVersion());
    }

    @Test
    public void failedConversionLeavesTheBookAsItWas() {
        FormatBooks.edit(2, 12).getPageStore().createPage(PLAIN, "第一天", "", 0, null);
        final EncryptedBook book = BookFactory.Store.findBook(12, false);
        BookFactory.releaseBook(12);

        // the template's default page type names no class
        assertNotNull(BookFactory.getDefaultFactory().createException(book, dayTemplate("bad", "trip", "\"Time\"")));
        // The book is reopened after the failed conversion to read back what was stored.
        final BookAccessor opened = BookFactory.openBookContext(12);
        // The failed conversion did not raise the book's format from 2.
        assertEquals(2, opened.getBook().getFormatVersion());
        // The page written before the attempt is still there exactly once.
        assertEquals(1, opened.getBookConfig().getPageBook().search("第一天").size());
    }
}
